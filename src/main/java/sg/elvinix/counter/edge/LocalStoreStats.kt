/*
 * Holds one snapshot of local event store figures: counts by state, pending timestamps, database
 * size and pruning.
 */
package sg.elvinix.counter.edge

data class LocalStoreStats(
    val totalEvents: Int,
    val pendingEvents: Int,
    val uploadedEvents: Int,
    val diagnosticEvents: Int,
    val oldestPendingAt: String,
    val newestPendingAt: String,
    val databaseSizeBytes: Long,
    val retentionDays: Int,
    val lastPrunedUploadedRows: Int,
)
