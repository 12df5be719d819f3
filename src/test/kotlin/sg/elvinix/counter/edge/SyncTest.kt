/*
 * Drives EdgeCounterService's sync tick against an in-process BackendStub HTTP server. Each test
 * stores events, saves device settings that point at the stub's port, then creates the service and
 * polls until a chosen diagnostic appears. Afterwards it checks what the stub received and in what
 * order, and what the store says about pending uploads. The stub's request log and payloads add up
 * across the ticks in one test.
 */
package sg.elvinix.counter.edge

import BackendStub
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The service's sync tick against stubs/BackendStub.java (the stand-in backend) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store by lazy { LocalEventStore(context) }
    private lateinit var stub: BackendStub

    @Before
    fun startStub() {
        // Port 0 lets the server pick a free port; `tick` reads it back with `port()`.
        stub = BackendStub(0, TOKEN)
    }

    @After
    fun stopStub() {
        stub.stop()
    }

    /**
     * Timestamps put the index in the seconds digit, so they stay valid only for up to ten
     * directions.
     */
    private fun insertEvents(vararg directions: Direction): List<String> {
        val events = directions.mapIndexed { i, direction ->
            CountEvent("ev-$i", "gate-1", "main-entry", "default-line", direction, "2030-01-01T10:00:0${i}Z", "t$i", 0.9, "m1")
        }
        store.insertEvents(events)
        return events.map { it.eventId }
    }

    private fun diagnostics() = store.recentDiagnostics(50).map { "${it.severity} ${it.source} ${it.message}" }

    /** Creates the service (its first tick runs at once), waits for the tick's outcome, then stops it. */
    private fun tick(token: String, officialCounting: Boolean, done: () -> Boolean) {
        // Settings must be saved before the service is created, because its first tick runs at
        // once.
        DeviceSettings(context).save(
            DeviceCredentials("http://127.0.0.1:${stub.port()}", "gate-1", token, "event-1"),
            officialCountingEnabled = officialCounting,
        )
        val controller = Robolectric.buildService(EdgeCounterService::class.java).create()
        // 30-second deadline; each pass runs queued main-looper tasks, then sleeps 20 ms so the
        // HTTP calls can progress.
        val end = System.nanoTime() + 30_000_000_000L
        while (!done() && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // The service is destroyed even after a timeout; the assertion then prints the diagnostics
        // so a failure shows what was logged.
        controller.destroy()
        assertTrue(diagnostics().toString(), done())
    }

    @Test
    fun pendingEventsGoUpAcceptedAndMarkedUploadedWithHeartbeat() {
        val ids = insertEvents(Direction.IN, Direction.IN, Direction.OUT)
        tick(TOKEN, officialCounting = true) {
            "warn sync Live upload allowed; commissioning reset is recommended" in diagnostics()
        }
        // The stub keeps events in arrival order, so this checks that they were sent oldest first.
        assertEquals(ids, stub.events.keys.toList())
        assertTrue(stub.events.getValue("ev-2"), "\"direction\":\"out\"" in stub.events.getValue("ev-2"))
        assertEquals(0, store.pendingCount())
        assertTrue(store.recentEvents(10).all { it.uploadedAt.isNotBlank() })
        assertTrue("info sync Uploaded 3 count event(s)" in diagnostics())
        // pendingUploads 0 shows the heartbeat was built after the events were marked uploaded.
        assertTrue(stub.heartbeat, "\"pendingUploads\":0" in stub.heartbeat)
        assertEquals(
            listOf("POST /api/v2/devices/gate-1/count-events -> 200", "POST /api/v2/devices/gate-1/heartbeat -> 200"),
            stub.requests.toList(),
        )
    }

    @Test
    fun wrongTokenFallsBackToV1WithoutLosingTheCounts() {
        insertEvents(Direction.IN, Direction.IN, Direction.OUT)
        tick("wrong-token", officialCounting = true) {
            diagnostics().any { it.startsWith("warn sync Using legacy v1 sync: ") && "HTTP 401" in it }
        }
        assertTrue(stub.events.isEmpty())
        assertNull(stub.heartbeat)
        // v1 takes the totals (rebuilt from the stored events at service start) and the heartbeat.
        val snapshot = stub.v1Snapshots.single()
        // Totals rebuilt from IN, IN, OUT give in 2 and out 1.
        assertTrue(snapshot, "\"id\":\"main-entry\"" in snapshot && "\"in\":2" in snapshot && "\"out\":1" in snapshot)
        assertTrue(stub.v1Heartbeat, "\"collectorId\":\"gate-1\"" in stub.v1Heartbeat)
        assertEquals(0, store.pendingCount())
        // Each rejected v2 call (401) is followed by a successful v1 call (200), for the counts
        // and again for the heartbeat.
        assertEquals(
            listOf(401, 200, 401, 200),
            stub.requests.map { it.substringAfterLast(" ").toInt() },
        )
    }

    @Test
    fun placeholderTokenSendsNothingAndOfficialCountingOffSendsOnlyTheHeartbeat() {
        insertEvents(Direction.IN)
        tick("change-me-event-key", officialCounting = true) {
            "warn configuration Device token is missing or placeholder; official sync paused" in diagnostics()
        }
        assertTrue(stub.requests.isEmpty())

        // A second service is created on a fresh tick; because the request log accumulates, one
        // heartbeat line also proves the placeholder tick sent nothing.
        tick(TOKEN, officialCounting = false) {
            "warn sync Official counting disabled; count-event sync paused" in diagnostics()
        }
        assertEquals(listOf("POST /api/v2/devices/gate-1/heartbeat -> 200"), stub.requests.toList())
        assertTrue(stub.heartbeat, "\"pendingUploads\":1" in stub.heartbeat)
        assertEquals(1, store.pendingCount())
    }

    private companion object {
        /**
         * Given both to the stub and to the saved settings, so the bearer header matches unless a
         * test passes another token.
         */
        const val TOKEN = "device-token-1"
    }
}
