/*
 * Runs the foreground counter service under Robolectric and checks what it publishes: its
 * foreground notification and service type, the status and diagnostics it writes to
 * RuntimeStatusStore and LocalEventStore, and how it reacts to settings changes, action intents
 * and being destroyed. The service works on its own threads, so the test polls the stores with
 * waitFor while it turns the main looper, instead of asserting right after each call. A second
 * test writes the status directly and moves its heartbeat stamp back to check when
 * RuntimeStatusStore.read reports the service as stopped.
 */
package sg.elvinix.counter.edge

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EdgeCounterServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val credentials = DeviceCredentials("http://127.0.0.1:9", "gate-1", "site-token", "event-1")

    /** The service works on its own threads; the main looper is turned so CameraX callbacks and main-thread unbinds run. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 10 seconds. Once it passes, the assertion fails and names the condition
        // that was awaited.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            // Idling runs main-thread work already queued. The sleep then gives the service
            // threads time to move on before the condition is checked again.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Returns the messages of the 50 most recent diagnostics. The stop check expects the last
     * message written to come first.
     */
    private fun diagnostics() = LocalEventStore(context).recentDiagnostics(50).map { it.message }

    /**
     * Returns threads started after the snapshot that are named like default executor threads or
     * the stream thread. The test ends only when none of them is alive, so a worker left running
     * makes it time out.
     */
    private fun serviceThreads(before: Set<Thread>) = Thread.getAllStackTraces().keys
        .filter { it !in before && it.isAlive && (it.name.startsWith("pool-") || it.name == "sozo-rtsp") }

    @Test
    fun serviceStartsPublishesReloadsAndStops() {
        val settings = DeviceSettings(context)
        settings.save(credentials, aiDetectionEnabled = true)
        val statusStore = RuntimeStatusStore(context)
        val threadsBefore = Thread.getAllStackTraces().keys
        // Calling create and then startCommand with start id 1 runs onCreate and onStartCommand in
        // the order the system uses.
        val controller = Robolectric.buildService(EdgeCounterService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        try {
            val shadow = shadowOf(service)
            assertEquals(1001, shadow.lastForegroundNotificationId)
            assertEquals("SOZO Counter running", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)

            // No camera under Robolectric: the pipeline's bind error reaches the published status.
            waitFor("camera error in status") { "No available camera" in statusStore.read().lastError }
            val status = statusStore.read()
            assertTrue(status.serviceRunning)
            // An unbound camera maps to the camera-off health status, while the wake lock and
            // Wi-Fi lock are still held.
            assertFalse(status.cameraBound)
            assertEquals(TrackingHealthPolicy.STATUS_CAMERA_OFF, status.trackingHealthStatus)
            assertTrue(status.aiDetectionEnabled && status.wakeLockHeld && status.wifiLockHeld)
            // single also fails if the start diagnostic was written more than once.
            val started = LocalEventStore(context).recentDiagnostics(50).single { it.message == "Counter service started" }
            assertTrue(started.details, "\"deviceId\":\"gate-1\"" in started.details)
            waitFor("tracking diagnostic") { "Tracking health camera-off: Camera is not bound" in diagnostics() }

            // Changing only the counting line is applied as a line reload.
            settings.save(credentials, countingLine = settings.countingLine().copy(startY = 0.6f, endY = 0.6f))
            waitFor("line reload") { "Counting line reloaded" in diagnostics() }

            // A profile change rebuilds the camera pipeline. The rebuild shows up when the
            // published aiProfile changes to the FAST id.
            settings.save(credentials, aiProfile = AiPerformanceProfile.FAST)
            waitFor("pipeline rebuild") { statusStore.read().aiProfile == AiPerformanceProfile.FAST.id }
            assertTrue("Camera pipeline reloaded after AI tuning change" in diagnostics())

            // Switching to an RTSP source changes the foreground type to connected-device. Either
            // error text is accepted, depending on whether opening or playback fails first.
            settings.saveRtspUrl("rtsp://127.0.0.1:9/gate")
            waitFor("stream error in status") {
                statusStore.read().lastError.let { it.startsWith("Could not open the RTSP stream") || it.startsWith("RTSP playback failed") }
            }
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.foregroundServiceType)
            assertTrue("Camera source changed" in diagnostics())

            // Start ids 2 and 3 continue the sequence begun by the first start command.
            controller.withIntent(Intent(context, EdgeCounterService::class.java).setAction(EdgeCounterService.ACTION_RESET_PREVIEW_COUNTS)).startCommand(0, 2)
            assertTrue("Preview counts reset" in diagnostics())
            controller.withIntent(Intent(context, EdgeCounterService::class.java).setAction(EdgeCounterService.ACTION_STOP)).startCommand(0, 3)
            assertTrue(shadow.isStoppedBySelf)
        } finally {
            // destroy runs in finally, so a failed assertion still ends the service's threads and
            // releases its locks before the next test.
            controller.destroy()
        }
        val stopped = statusStore.read()
        // After destroy, the status shows the service not running and both locks released.
        assertFalse(stopped.serviceRunning || stopped.wakeLockHeld || stopped.wifiLockHeld)
        assertEquals("Counter service stopped", diagnostics().first())
        waitFor("service threads to end") { serviceThreads(threadsBefore).isEmpty() }
        // A zero timeout makes get throw if CameraX never initialized, and runCatching absorbs
        // that. When it did initialize, the test waits for its shutdown so no live provider is
        // left for later tests.
        runCatching { ProcessCameraProvider.getInstance(context).get(0, TimeUnit.SECONDS).shutdownAsync() }
            .onSuccess { future -> waitFor("CameraX shutdown") { future.isDone } }
    }

    @Test
    fun statusStoreReportsStaleHeartbeatAsStopped() {
        val statusStore = RuntimeStatusStore(context)
        // This is the same preferences file the store writes, so the test can rewrite the
        // heartbeat stamp directly.
        val prefs = context.getSharedPreferences("sozo-runtime-status", Context.MODE_PRIVATE)
        fun writeRunning(heartbeatAgeMs: Long?) {
            statusStore.write(
                serviceRunning = true,
                pipelineStats = NoopVisionPipeline().stats().copy(cameraBound = true, trackingHealthStatus = "ok"),
                officialCountingEnabled = false, countingArmed = false, countingWarmupRemainingSeconds = 0,
                countingCalibrationValid = true, countingCalibrationMessage = "", emptySceneValidated = false,
                emptySceneValidatedAt = "", commissioningResetDone = false, commissioningResetAt = "",
                pendingUploads = 0, storeStats = LocalEventStore(context).stats(90),
                health = DeviceHealthMonitor(context).snapshot(), lastSyncOk = true, lastError = "",
            )
            val written = prefs.getLong("lastUpdatedAtMs", 0)
            // Moves lastUpdatedAtMs back by the given age, or sets it to 0 when the age is null.
            // commit writes synchronously, so the next read sees the change.
            prefs.edit().putLong("lastUpdatedAtMs", heartbeatAgeMs?.let { written - it } ?: 0L).commit()
        }

        writeRunning(heartbeatAgeMs = 14_000)
        // A heartbeat 14,000 ms old still reads as running.
        assertTrue(statusStore.read().let { it.serviceRunning && it.cameraBound && it.trackingHealthStatus == "ok" })

        writeRunning(heartbeatAgeMs = 15_001)
        val stale = statusStore.read()
        // At 15,001 ms both running and camera-bound read false, so the staleness limit lies
        // between these two ages.
        assertFalse(stale.serviceRunning || stale.cameraBound)
        assertEquals("camera-off", stale.trackingHealthStatus)
        // The stop is persisted, so later readers see it without repeating the check.
        assertFalse(prefs.getBoolean("serviceRunning", true))
        assertEquals("Camera service stopped", statusStore.read().trackingHealthMessage)

        writeRunning(heartbeatAgeMs = null)
        assertFalse("a never-stamped heartbeat is stale", statusStore.read().serviceRunning)
    }
}
