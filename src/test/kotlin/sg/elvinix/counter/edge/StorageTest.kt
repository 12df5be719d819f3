/*
 * Checks LocalEventStore against a real SQLite file under Robolectric: the order in which pending
 * events come out and are marked uploaded, totals rebuilt from events or restored after a restart,
 * and pruning with the stats that report it. Each test starts from an empty store, since JUnit
 * makes a new test instance per method. Expected values follow from the event timestamps and
 * directions given to `event`.
 */
package sg.elvinix.counter.edge

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LocalEventStore's rules on a real SQLite file. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = LocalEventStore(context)

    /**
     * Only id, direction, time and trackId vary; the fixed trackId default, 0.8 and "m1" are what
     * the `RecentCountEvent` expectation later in the first test relies on.
     */
    private fun event(id: String, direction: Direction, occurredAt: String, trackId: String = "t-$id") =
        CountEvent(id, "gate-1", "main-entry", "default-line", direction, occurredAt, trackId, 0.8, "m1")

    private fun pendingIds(limit: Int = 10): List<String> {
        val pending = store.pendingEvents(limit)
        return List(pending.length()) { pending.getJSONObject(it).getString("eventId") }
    }

    @Test
    fun pendingEventsOldestFirstUntilMarkedUploaded() {
        store.insertEvents(
            listOf(
                event("c", Direction.IN, "2030-01-01T10:00:03Z"),
                event("a", Direction.OUT, "2030-01-01T10:00:01Z"),
                event("b", Direction.IN, "2030-01-01T10:00:02Z"),
            )
        )
        // The events were inserted as c, a, b, so a limit of 2 returning a, b shows the order
        // comes from occurredAt and not from insertion.
        assertEquals(listOf("a", "b"), pendingIds(limit = 2))
        // The direction is stored and returned lowercase.
        assertEquals("out", store.pendingEvents(1).getJSONObject(0).getString("direction"))

        // "unknown" matches no row and must not make the call fail.
        store.markUploaded(listOf("a", "unknown"), "2030-01-01T11:00:00Z")
        // Inserting a stored id again changes nothing, so it stays uploaded with its first payload.
        store.insertEvents(listOf(event("a", Direction.IN, "2030-01-01T09:00:00Z", trackId = "other")))
        assertEquals(listOf("b", "c"), pendingIds())
        assertEquals(2, store.pendingCount())
        val recent = store.recentEvents(10)
        // Recent events come newest occurredAt first (03, 02, 01), uploaded or not.
        assertEquals(listOf("c", "b", "a"), recent.map { it.eventId })
        assertEquals(RecentCountEvent("a", "out", "2030-01-01T10:00:01Z", "t-a", 0.8, "m1", "2030-01-01T11:00:00Z"), recent[2])
        // A pending event has an empty uploadedAt, not null.
        assertEquals("", recent[0].uploadedAt)
    }

    @Test
    fun totalsRebuildFromEventsAndRestoreAfterRestart() {
        // No saved totals: rebuilt from the events; inside never goes below zero.
        store.insertEvents(
            listOf(
                event("1", Direction.OUT, "2030-01-01T10:00:01Z"),
                event("2", Direction.OUT, "2030-01-01T10:00:02Z"),
                event("3", Direction.IN, "2030-01-01T10:00:03Z"),
            )
        )
        // The events give in 1 and out 2; 1 - 2 is clamped to 0 inside, and the label falls back
        // to the id.
        assertEquals(listOf(CountTotals("main-entry", "main-entry", 0, 1, 2)), store.loadTotals())

        store.saveTotals(listOf(CountTotals("main-entry", "Main entry", 4, 9, 5), CountTotals("side", "Side", 1, 1, 0)))
        // Closing and reopening on the same context shows that the saved totals, with their
        // labels, come back from the file.
        store.close()
        val restarted = LocalEventStore(context)
        assertEquals(
            listOf(CountTotals("main-entry", "Main entry", 4, 9, 5), CountTotals("side", "Side", 1, 1, 0)),
            restarted.loadTotals(),
        )

        restarted.insertDiagnostic("warn", "sync", "kept")
        // clearCounts drops totals and events but keeps diagnostics.
        restarted.clearCounts()
        assertEquals(emptyList<CountTotals>(), restarted.loadTotals())
        assertEquals(0, restarted.pendingCount())
        assertEquals(listOf("kept"), restarted.recentDiagnostics(10).map { it.message })
    }

    @Test
    fun pruneRemovesOnlyUploadedRowsBeforeTheCutoffAndStatsReportIt() {
        store.insertEvents(
            listOf(
                event("old-uploaded", Direction.IN, "2030-01-01T10:00:00Z"),
                event("old-pending", Direction.IN, "2030-01-01T10:00:01Z"),
                event("new-uploaded", Direction.OUT, "2030-03-01T10:00:00Z"),
                event("new-pending", Direction.OUT, "2030-03-01T10:00:01Z"),
            )
        )
        store.markUploaded(listOf("old-uploaded", "new-uploaded"), "2030-03-02T00:00:00Z")
        store.insertDiagnostic("info", "old", "old", occurredAt = "2030-01-01T00:00:00Z")
        store.insertDiagnostic("error", "new", "new", JSONObject().put("k", 1), occurredAt = "2030-03-01T00:00:00Z")

        val cutoff = Instant.parse("2030-02-01T00:00:00Z")
        // Only old-uploaded goes: old-pending is before the cutoff but not uploaded, and
        // new-uploaded is after it. The cutoff is compared with occurredAt, since old-uploaded's
        // uploadedAt (March 2) is later than it.
        assertEquals(1, store.pruneUploadedOlderThan(cutoff))
        assertEquals(1, store.pruneDiagnosticsOlderThan(cutoff))
        assertEquals(listOf("new-pending", "new-uploaded", "old-pending"), store.recentEvents(10).map { it.eventId })
        // The details object is stored as its JSON text.
        assertEquals(listOf(RecentDiagnosticEvent("2030-03-01T00:00:00Z", "error", "new", "new", "{\"k\":1}")), store.recentDiagnostics(10))

        // Expected: 3 events left, 2 pending, 1 uploaded, 1 diagnostic, retentionDays echoing the
        // argument, and 1 row from the last prune.
        val stats = store.stats(retentionDays = 90)
        assertEquals(
            listOf(3, 2, 1, 1, 90, 1),
            listOf(stats.totalEvents, stats.pendingEvents, stats.uploadedEvents, stats.diagnosticEvents, stats.retentionDays, stats.lastPrunedUploadedRows),
        )
        assertEquals("2030-01-01T10:00:01Z" to "2030-03-01T10:00:01Z", stats.oldestPendingAt to stats.newestPendingAt)
        assertTrue(stats.databaseSizeBytes > 0)

        store.clearCounts()
        val cleared = store.stats(retentionDays = 90)
        // clearCounts also resets the last-prune count to 0 and the oldest pending time to empty.
        assertEquals(listOf(0, 0, ""), listOf(cleared.totalEvents, cleared.lastPrunedUploadedRows, cleared.oldestPendingAt))
    }
}
