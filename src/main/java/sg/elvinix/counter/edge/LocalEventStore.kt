/*
 * Keeps a local SQLite store of count events, per-zone totals and diagnostic records. Events are
 * inserted once per event_id and kept as JSON payloads. Rows with no uploaded_at are read back
 * oldest first for upload, then stamped by markUploaded, and only stamped rows older than a cutoff
 * can be pruned. Saved totals replace earlier rows per zone; when none exist, loadTotals rebuilds
 * them from the stored payloads. The row count from the last prune is shared state: prune sets it,
 * clearCounts resets it, and stats reports it.
 */
package sg.elvinix.counter.edge

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class LocalEventStore(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * Volatile so that stats sees the value written by a prune or clear on another thread; it is
     * held in memory only and starts at 0 for each instance.
     */
    @Volatile
    private var lastPrunedUploadedRows = 0
    private val appContext = context.applicationContext

    override fun onCreate(db: SQLiteDatabase) {
        createSchema(db)
    }

    /**
     * Steps are cumulative, so a database at version 1 gets both tables. CREATE IF NOT EXISTS lets
     * each step run safely on a schema that already has the table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            createTotalsTable(db)
        }
        if (oldVersion < 3) {
            createDiagnosticsTable(db)
        }
    }

    private fun createSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS count_events (
              event_id TEXT PRIMARY KEY,
              payload TEXT NOT NULL,
              occurred_at TEXT NOT NULL,
              uploaded_at TEXT
            )
            """.trimIndent()
        )
        createTotalsTable(db)
        createDiagnosticsTable(db)
    }

    private fun createTotalsTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS count_totals (
              zone_id TEXT PRIMARY KEY,
              zone_name TEXT NOT NULL,
              inside INTEGER NOT NULL,
              in_count INTEGER NOT NULL,
              out_count INTEGER NOT NULL,
              updated_at TEXT NOT NULL
            )
            """.trimIndent()
        )
    }

    private fun createDiagnosticsTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS diagnostic_events (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              occurred_at TEXT NOT NULL,
              severity TEXT NOT NULL,
              source TEXT NOT NULL,
              message TEXT NOT NULL,
              details TEXT NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS diagnostic_events_occurred_at_idx " +
                "ON diagnostic_events(occurred_at DESC)"
        )
    }

    /**
     * All inserts share one transaction, so a failure part way through rolls back the whole batch.
     * writableDatabase returns the same cached connection on each call, so every insert joins that
     * transaction.
     */
    fun insertEvents(events: List<CountEvent>) {
        writableDatabase.beginTransaction()
        try {
            events.forEach { event ->
                val values = ContentValues().apply {
                    put("event_id", event.eventId)
                    put("payload", event.toJson().toString())
                    put("occurred_at", event.occurredAt)
                }
                // CONFLICT_IGNORE skips any event whose event_id is already stored, so resending a
                // batch creates no duplicates and leaves the earlier row, including its
                // uploaded_at, unchanged.
                writableDatabase.insertWithOnConflict(
                    "count_events",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Pending rows are never deleted here. The cutoff is compared as text, so it orders correctly
     * only when occurred_at holds strings in the same ISO-8601 form that Instant.toString
     * produces.
     */
    fun pruneUploadedOlderThan(cutoff: Instant): Int {
        val deleted = writableDatabase.delete(
            "count_events",
            "uploaded_at IS NOT NULL AND occurred_at < ?",
            arrayOf(cutoff.toString())
        )
        lastPrunedUploadedRows = deleted
        return deleted
    }

    fun pruneDiagnosticsOlderThan(cutoff: Instant): Int {
        return writableDatabase.delete(
            "diagnostic_events",
            "occurred_at < ?",
            arrayOf(cutoff.toString())
        )
    }

    /**
     * Returns at most limit payloads that are not yet uploaded, oldest first, so an upload drains
     * the backlog in order. The caller later passes their ids to markUploaded.
     */
    fun pendingEvents(limit: Int): JSONArray {
        val events = JSONArray()
        readableDatabase.rawQuery(
            "SELECT payload FROM count_events WHERE uploaded_at IS NULL ORDER BY occurred_at ASC LIMIT ?",
            arrayOf(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Unlike recentEvents, a malformed payload here is not caught, and the
                // JSONException ends the read.
                events.put(JSONObject(cursor.getString(0)))
            }
        }
        return events
    }

    /**
     * Stamps each id in one transaction. Ids with no matching row update nothing and cause no
     * error.
     */
    fun markUploaded(eventIds: List<String>, uploadedAt: String) {
        if (eventIds.isEmpty()) return
        writableDatabase.beginTransaction()
        try {
            val values = ContentValues().apply {
                put("uploaded_at", uploadedAt)
            }
            eventIds.forEach { eventId ->
                writableDatabase.update("count_events", values, "event_id = ?", arrayOf(eventId))
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Reads saved per-zone totals ordered by zone_id.
     */
    fun loadTotals(): List<CountTotals> {
        val totals = mutableListOf<CountTotals>()
        readableDatabase.rawQuery(
            "SELECT zone_id, zone_name, inside, in_count, out_count FROM count_totals ORDER BY zone_id ASC",
            emptyArray<String>()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                totals.add(
                    CountTotals(
                        zoneId = cursor.getString(0),
                        zoneName = cursor.getString(1),
                        inside = cursor.getInt(2),
                        inCount = cursor.getInt(3),
                        outCount = cursor.getInt(4)
                    )
                )
            }
        }
        // Without saved totals, rebuild them from the stored events.
        return if (totals.isNotEmpty()) totals else aggregateTotalsFromEvents()
    }

    /**
     * updatedAt defaults to the current instant and is shared by every row in the batch. An empty
     * list returns before a transaction is opened.
     */
    fun saveTotals(totals: List<CountTotals>, updatedAt: String = Instant.now().toString()) {
        if (totals.isEmpty()) return
        writableDatabase.beginTransaction()
        try {
            totals.forEach { total ->
                val values = ContentValues().apply {
                    put("zone_id", total.zoneId)
                    put("zone_name", total.zoneName)
                    put("inside", total.inside)
                    put("in_count", total.inCount)
                    put("out_count", total.outCount)
                    put("updated_at", updatedAt)
                }
                // CONFLICT_REPLACE overwrites the row with the same zone_id, so each zone holds
                // only its latest totals. Zones left out of the list keep their old rows.
                writableDatabase.insertWithOnConflict(
                    "count_totals",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Events and totals are deleted together, so a failure leaves neither table half cleared.
     * Diagnostics are kept.
     */
    fun clearCounts() {
        writableDatabase.beginTransaction()
        try {
            writableDatabase.delete("count_events", null, null)
            writableDatabase.delete("count_totals", null, null)
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        // Reset after the commit so stats no longer reports a prune count for rows that are gone.
        lastPrunedUploadedRows = 0
    }

    /**
     * Details are stored as JSON text. Both defaults are evaluated per call, so each record gets a
     * fresh empty object and the time of the call.
     */
    fun insertDiagnostic(
        severity: String,
        source: String,
        message: String,
        details: JSONObject = JSONObject(),
        occurredAt: String = Instant.now().toString()
    ) {
        val values = ContentValues().apply {
            put("occurred_at", occurredAt)
            put("severity", severity)
            put("source", source)
            put("message", message)
            put("details", details.toString())
        }
        writableDatabase.insert("diagnostic_events", null, values)
    }

    /**
     * COUNT always returns one row; the fallback of 0 applies only if no row comes back.
     */
    fun pendingCount(): Int {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM count_events WHERE uploaded_at IS NULL",
            emptyArray<String>()
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Each figure comes from a separate query with no enclosing transaction, so the counts can
     * drift apart if writes happen between them.
     */
    fun stats(retentionDays: Int): LocalStoreStats {
        val totalCount = scalarInt("SELECT COUNT(*) FROM count_events")
        val pendingCount = scalarInt("SELECT COUNT(*) FROM count_events WHERE uploaded_at IS NULL")
        val uploadedCount = scalarInt("SELECT COUNT(*) FROM count_events WHERE uploaded_at IS NOT NULL")
        val diagnosticCount = scalarInt("SELECT COUNT(*) FROM diagnostic_events")
        // MIN and MAX yield NULL when nothing is pending, and scalarString turns that into an
        // empty string.
        val oldestPending = scalarString("SELECT MIN(occurred_at) FROM count_events WHERE uploaded_at IS NULL")
        val newestPending = scalarString("SELECT MAX(occurred_at) FROM count_events WHERE uploaded_at IS NULL")

        return LocalStoreStats(
            totalEvents = totalCount,
            pendingEvents = pendingCount,
            uploadedEvents = uploadedCount,
            diagnosticEvents = diagnosticCount,
            oldestPendingAt = oldestPending,
            newestPendingAt = newestPending,
            databaseSizeBytes = databaseFile().length(),
            retentionDays = retentionDays,
            lastPrunedUploadedRows = lastPrunedUploadedRows
        )
    }

    /**
     * Lists the newest events whether uploaded or not. Display fields are read from the payload,
     * with "-" or 0.0 when a key is absent.
     */
    fun recentEvents(limit: Int): List<RecentCountEvent> {
        val events = mutableListOf<RecentCountEvent>()
        readableDatabase.rawQuery(
            """
            SELECT event_id, payload, occurred_at, uploaded_at
            FROM count_events
            ORDER BY occurred_at DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A payload that fails to parse becomes an empty object, so the row still appears
                // with default fields instead of ending the read.
                val payload = runCatching { JSONObject(cursor.getString(1)) }.getOrDefault(JSONObject())
                events.add(
                    RecentCountEvent(
                        eventId = cursor.getString(0),
                        direction = payload.optString("direction", "-"),
                        occurredAt = cursor.getString(2),
                        trackId = payload.optString("trackId", "-"),
                        confidence = payload.optDouble("confidence", 0.0),
                        modelVersion = payload.optString("modelVersion", "-"),
                        uploadedAt = cursor.getString(3).orEmpty()
                    )
                )
            }
        }
        return events
    }

    /**
     * Newest first. The id sorts records that share a timestamp so the most recently inserted
     * comes first.
     */
    fun recentDiagnostics(limit: Int): List<RecentDiagnosticEvent> {
        val events = mutableListOf<RecentDiagnosticEvent>()
        readableDatabase.rawQuery(
            """
            SELECT occurred_at, severity, source, message, details
            FROM diagnostic_events
            ORDER BY occurred_at DESC, id DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(
                    RecentDiagnosticEvent(
                        occurredAt = cursor.getString(0),
                        severity = cursor.getString(1),
                        source = cursor.getString(2),
                        message = cursor.getString(3),
                        details = cursor.getString(4)
                    )
                )
            }
        }
        return events
    }

    /**
     * Returns the first column of the first row, or 0 if there is no row. A NULL value reads as 0
     * through getInt.
     */
    private fun scalarInt(sql: String): Int {
        readableDatabase.rawQuery(sql, emptyArray<String>()).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Returns the first column as text; a NULL value or a missing row both become an empty string.
     */
    private fun scalarString(sql: String): String {
        readableDatabase.rawQuery(sql, emptyArray<String>()).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        }
    }

    /**
     * Resolved through the application context held by the helper. stats reads the file length,
     * which is 0 if the file does not exist.
     */
    private fun databaseFile(): File {
        return appContext.getDatabasePath(DATABASE_NAME)
    }

    /**
     * Replays every event payload in time order into per-zone counters. The zone name is set to
     * the zone id, because payloads carry no name.
     */
    private fun aggregateTotalsFromEvents(): List<CountTotals> {
        val totals = mutableMapOf<String, MutableCountTotals>()
        readableDatabase.rawQuery(
            "SELECT payload FROM count_events ORDER BY occurred_at ASC",
            emptyArray<String>()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Payloads that cannot be parsed are skipped.
                val payload = runCatching { JSONObject(cursor.getString(0)) }.getOrNull() ?: continue
                // Events with a blank or missing zoneId are skipped rather than grouped under an
                // empty key.
                val zoneId = payload.optString("zoneId").takeIf { it.isNotBlank() } ?: continue
                val total = totals.getOrPut(zoneId) { MutableCountTotals(zoneId = zoneId, zoneName = zoneId) }
                // Any direction other than "in" or "out" still creates the zone entry but changes
                // no counter.
                when (payload.optString("direction")) {
                    "in" -> total.inCount += 1
                    "out" -> total.outCount += 1
                }
                // Computed from the running totals, not stepped, so only the final value matters.
                // For example, in, in, out, out, out gives inCount 2 and outCount 3, and inside is
                // max(2 - 3, 0) = 0.
                total.inside = maxOf(total.inCount - total.outCount, 0)
            }
        }
        return totals.values.map { total ->
            CountTotals(
                zoneId = total.zoneId,
                zoneName = total.zoneName,
                inside = total.inside,
                inCount = total.inCount,
                outCount = total.outCount
            )
        }
    }

    /**
     * Mutable accumulator used only during aggregation, then copied into CountTotals.
     */
    private data class MutableCountTotals(
        val zoneId: String,
        val zoneName: String,
        var inside: Int = 0,
        var inCount: Int = 0,
        var outCount: Int = 0
    )

    companion object {
        private const val DATABASE_NAME = "sozo-counter.db"
        /**
         * Raising this runs onUpgrade for existing databases, so each new version needs its own
         * step there.
         */
        private const val DATABASE_VERSION = 3
    }
}

/**
 * Builds the payload stored in count_events. Its keys are the ones that recentEvents and
 * aggregateTotalsFromEvents read back.
 */
fun CountEvent.toJson(): JSONObject {
    return JSONObject()
        .put("eventId", eventId)
        .put("deviceId", deviceId)
        .put("zoneId", zoneId)
        .put("lineId", lineId)
        .put("direction", direction.name.lowercase())
        .put("occurredAt", occurredAt)
        .put("trackId", trackId)
        .put("confidence", confidence)
        .put("modelVersion", modelVersion)
}
