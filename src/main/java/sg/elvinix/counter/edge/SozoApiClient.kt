/*
 * Builds JSON payloads from count totals, event batches and device, pipeline and local-store
 * statistics, and posts them to the server named in DeviceCredentials. Events and heartbeats go
 * first to a v2 endpoint that has the device id in its path and uses bearer auth. On any failure,
 * the same call retries a v1 endpoint that uses an x-api-key header, and returns a SyncResult
 * marked as legacy, with the first failure's reason as its warning. Every request passes through
 * one private post helper, which turns a non-2xx status into an exception; that exception is what
 * triggers each fallback. The class keeps no state besides the credentials.
 */
package sg.elvinix.counter.edge

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * The credentials supply the server URL, the device id, the event id and one token; that token is
 * sent as a bearer token to v2 and as an x-api-key to v1.
 */
class SozoApiClient(
    private val credentials: DeviceCredentials
) {

    /**
     * Discards the response body and returns true whenever post returns; an HTTP, network or JSON
     * failure comes out as an exception, never as false.
     */
    fun postV1Snapshot(totals: List<CountTotals>): Boolean {
        post("/api/v1/counts", snapshotJson(totals), useBearer = false)
        return true
    }

    fun postEventsWithFallback(events: JSONArray, totals: List<CountTotals>): SyncResult {
        // A new random clientBatchId is made on every call, so a batch the caller sends again
        // arrives under a different id.
        val payload = JSONObject()
            .put("clientBatchId", UUID.randomUUID().toString())
            .put("events", events)
            .put("snapshot", snapshotJson(totals))
        return try {
            val response = post("/api/v2/devices/${credentials.deviceId}/count-events", payload, useBearer = true)
            // A response without acceptedEventIds yields an empty list, so the request succeeds
            // but no event counts as accepted. For example, {"acceptedEventIds":["a","b"]} becomes
            // ["a","b"].
            val accepted = response.optJSONArray("acceptedEventIds") ?: JSONArray()
            SyncResult(acceptedEventIds = List(accepted.length()) { accepted.getString(it) }, usedLegacyEndpoint = false)
        } catch (error: Throwable) {
            // Only the totals reach v1, and the snapshot is rebuilt here with a new capturedAt.
            // This call sits inside the catch, so if it also throws, that exception leaves this
            // method.
            postV1Snapshot(totals)
            // For a failure from post, the reason reads "SOZO API <path> failed with HTTP
            // <status>: <body>". An exception with no message falls back to its class name, such
            // as SocketTimeoutException.
            val reason = error.message ?: error.javaClass.simpleName
            // On the legacy path, every non-blank eventId in the batch is reported as accepted,
            // even though the v1 request carried only the snapshot.
            SyncResult(
                acceptedEventIds = eventIds(events),
                usedLegacyEndpoint = true,
                warning = "Using legacy v1 sync: $reason"
            )
        }
    }

    /**
     * Both counting-stats arguments default to a freshly constructed CountingDecisionStats, so
     * callers without counting data still send a countingEngine section.
     */
    fun postHeartbeatWithFallback(
        pendingUploads: Int,
        pipelineStats: PipelineStats,
        health: DeviceHealthSnapshot,
        storeStats: LocalStoreStats,
        previewCountingStats: CountingDecisionStats = CountingDecisionStats(),
        officialCountingStats: CountingDecisionStats = CountingDecisionStats()
    ): SyncResult {
        // The status is "online" only while the camera is bound, otherwise "degraded". The error
        // falls back to "" so that message and error always hold a string. appVersion is a fixed
        // literal here and in the legacy payload.
        val payload = JSONObject()
            .put("eventId", credentials.eventId)
            .put("status", if (pipelineStats.cameraBound) "online" else "degraded")
            .put("message", pipelineStats.error ?: "")
            .put("appVersion", "0.1.1")
            .put("aiModel", pipelineStats.detectorName)
            .put("aiProfile", pipelineStats.aiProfile)
            .put("deviceHealth", healthJson(health))
            .put("localStore", storeJson(storeStats))
            .put("countingEngine", countingEngineJson(previewCountingStats, officialCountingStats))
            .put(
                "cameraHealth",
                JSONObject()
                    .put("bound", pipelineStats.cameraBound)
                    .put("aiProfile", pipelineStats.aiProfile)
                    .put("detectionScoreThreshold", pipelineStats.detectionScoreThreshold)
                    .put("trackStartConfidence", pipelineStats.trackStartConfidence)
                    .put("trackContinueConfidence", pipelineStats.trackContinueConfidence)
                    .put("maxTrackMisses", pipelineStats.maxTrackMisses)
                    .put("detector", pipelineStats.detectorName)
                    .put("detectorError", pipelineStats.detectorError)
                    .put("frameWidth", pipelineStats.frameWidth)
                    .put("frameHeight", pipelineStats.frameHeight)
                    .put("framesSeen", pipelineStats.framesSeen)
                    .put("framesAnalyzed", pipelineStats.framesAnalyzed)
                    .put("detectionsSeen", pipelineStats.detectionsSeen)
                    .put("detectionsRejectedByZone", pipelineStats.detectionsRejectedByZone)
                    .put("recentInferenceFrames", pipelineStats.recentInferenceFrames)
                    .put("recentDetectedFrames", pipelineStats.recentDetectedFrames)
                    .put("recentDetectionCount", pipelineStats.recentDetectionCount)
                    .put("recentDetectionAvgConfidence", pipelineStats.recentDetectionAvgConfidence)
                    .put("recentDetectionMinConfidence", pipelineStats.recentDetectionMinConfidence)
                    .put("recentDetectionMaxConfidence", pipelineStats.recentDetectionMaxConfidence)
                    .put("activeTracks", pipelineStats.activeTracks)
                    .put("stableTracks", pipelineStats.stableTracks)
                    .put("projectedTracks", pipelineStats.projectedTracks)
                    .put("totalTracksStarted", pipelineStats.totalTracksStarted)
                    .put("totalTrackMatches", pipelineStats.totalTrackMatches)
                    .put("totalTrackMisses", pipelineStats.totalTrackMisses)
                    .put("totalTracksDropped", pipelineStats.totalTracksDropped)
                    .put("totalDuplicateStartsSuppressed", pipelineStats.totalDuplicateStartsSuppressed)
                    .put("recentTrackingFrames", pipelineStats.recentTrackingFrames)
                    .put("recentDetections", pipelineStats.recentDetections)
                    .put("recentTrackMatches", pipelineStats.recentTrackMatches)
                    .put("recentNewTracks", pipelineStats.recentNewTracks)
                    .put("recentTrackMisses", pipelineStats.recentTrackMisses)
                    .put("recentTracksDropped", pipelineStats.recentTracksDropped)
                    .put("recentDuplicateStartsSuppressed", pipelineStats.recentDuplicateStartsSuppressed)
                    .put("recentTrackMatchRate", pipelineStats.recentTrackMatchRate)
                    .put("recentTrackMissRate", pipelineStats.recentTrackMissRate)
                    .put("recentTrackDropRate", pipelineStats.recentTrackDropRate)
                    .put("lastDetections", pipelineStats.lastDetections)
                    .put("lastTrackMatches", pipelineStats.lastTrackMatches)
                    .put("lastNewTracks", pipelineStats.lastNewTracks)
                    .put("lastDroppedTracks", pipelineStats.lastDroppedTracks)
                    .put("trackingHealthStatus", pipelineStats.trackingHealthStatus)
                    .put("trackingHealthMessage", pipelineStats.trackingHealthMessage)
                    .put("lastFrameTimestampMs", pipelineStats.lastFrameTimestampMs)
                    .put("analysisFps", pipelineStats.analysisFps)
                    .put("inferenceFps", pipelineStats.inferenceFps)
                    .put("inferenceInFlight", pipelineStats.inferenceInFlight)
                    .put("skippedInferenceFrames", pipelineStats.skippedInferenceFrames)
                    .put("lastInferenceStartedAtMs", pipelineStats.lastInferenceStartedAtMs)
                    .put("inferenceBusyMs", pipelineStats.inferenceBusyMs)
                    .put("lastInferenceLatencyMs", pipelineStats.lastInferenceLatencyMs)
                    .put("lastInferenceCompletedAtMs", pipelineStats.lastInferenceCompletedAtMs)
                    .put("overlayStaleMs", pipelineStats.overlayStaleMs)
                    .put("error", pipelineStats.error ?: "")
            )
            .put("sync", JSONObject().put("pendingUploads", pendingUploads))
        // post parses the v2 response body, but it is ignored here; only the absence of an
        // exception counts.
        return try {
            post("/api/v2/devices/${credentials.deviceId}/heartbeat", payload, useBearer = true)
            SyncResult(usedLegacyEndpoint = false)
        } catch (error: Throwable) {
            // The v1 path has no device segment, so this payload names the device in its body
            // through collectorId and deviceId. It also repeats eventId as sessionId. The
            // cameraHealth block below copies the v2 one key for key, so both endpoints get the
            // same camera fields only while the two lists are edited together.
            val legacyPayload = JSONObject()
                .put("collectorId", credentials.deviceId)
                .put("eventId", credentials.eventId)
                .put("sessionId", credentials.eventId)
                .put("status", if (pipelineStats.cameraBound) "online" else "degraded")
                .put("message", pipelineStats.error ?: "")
                .put("deviceId", credentials.deviceId)
                .put("deviceType", "android-edge")
                .put("appVersion", "0.1.1")
                .put("aiModel", pipelineStats.detectorName)
                .put("aiProfile", pipelineStats.aiProfile)
                .put("deviceHealth", healthJson(health))
                .put("localStore", storeJson(storeStats))
                .put("countingEngine", countingEngineJson(previewCountingStats, officialCountingStats))
                .put(
                    "cameraHealth",
                    JSONObject()
                        .put("bound", pipelineStats.cameraBound)
                        .put("aiProfile", pipelineStats.aiProfile)
                        .put("detectionScoreThreshold", pipelineStats.detectionScoreThreshold)
                        .put("trackStartConfidence", pipelineStats.trackStartConfidence)
                        .put("trackContinueConfidence", pipelineStats.trackContinueConfidence)
                        .put("maxTrackMisses", pipelineStats.maxTrackMisses)
                        .put("detector", pipelineStats.detectorName)
                        .put("detectorError", pipelineStats.detectorError)
                        .put("frameWidth", pipelineStats.frameWidth)
                        .put("frameHeight", pipelineStats.frameHeight)
                        .put("framesSeen", pipelineStats.framesSeen)
                        .put("framesAnalyzed", pipelineStats.framesAnalyzed)
                        .put("detectionsSeen", pipelineStats.detectionsSeen)
                        .put("detectionsRejectedByZone", pipelineStats.detectionsRejectedByZone)
                        .put("recentInferenceFrames", pipelineStats.recentInferenceFrames)
                        .put("recentDetectedFrames", pipelineStats.recentDetectedFrames)
                        .put("recentDetectionCount", pipelineStats.recentDetectionCount)
                        .put("recentDetectionAvgConfidence", pipelineStats.recentDetectionAvgConfidence)
                        .put("recentDetectionMinConfidence", pipelineStats.recentDetectionMinConfidence)
                        .put("recentDetectionMaxConfidence", pipelineStats.recentDetectionMaxConfidence)
                        .put("activeTracks", pipelineStats.activeTracks)
                        .put("stableTracks", pipelineStats.stableTracks)
                        .put("projectedTracks", pipelineStats.projectedTracks)
                        .put("totalTracksStarted", pipelineStats.totalTracksStarted)
                        .put("totalTrackMatches", pipelineStats.totalTrackMatches)
                        .put("totalTrackMisses", pipelineStats.totalTrackMisses)
                        .put("totalTracksDropped", pipelineStats.totalTracksDropped)
                        .put("totalDuplicateStartsSuppressed", pipelineStats.totalDuplicateStartsSuppressed)
                        .put("recentTrackingFrames", pipelineStats.recentTrackingFrames)
                        .put("recentDetections", pipelineStats.recentDetections)
                        .put("recentTrackMatches", pipelineStats.recentTrackMatches)
                        .put("recentNewTracks", pipelineStats.recentNewTracks)
                        .put("recentTrackMisses", pipelineStats.recentTrackMisses)
                        .put("recentTracksDropped", pipelineStats.recentTracksDropped)
                        .put("recentDuplicateStartsSuppressed", pipelineStats.recentDuplicateStartsSuppressed)
                        .put("recentTrackMatchRate", pipelineStats.recentTrackMatchRate)
                        .put("recentTrackMissRate", pipelineStats.recentTrackMissRate)
                        .put("recentTrackDropRate", pipelineStats.recentTrackDropRate)
                        .put("lastDetections", pipelineStats.lastDetections)
                        .put("lastTrackMatches", pipelineStats.lastTrackMatches)
                        .put("lastNewTracks", pipelineStats.lastNewTracks)
                        .put("lastDroppedTracks", pipelineStats.lastDroppedTracks)
                        .put("trackingHealthStatus", pipelineStats.trackingHealthStatus)
                        .put("trackingHealthMessage", pipelineStats.trackingHealthMessage)
                        .put("lastFrameTimestampMs", pipelineStats.lastFrameTimestampMs)
                        .put("analysisFps", pipelineStats.analysisFps)
                        .put("inferenceFps", pipelineStats.inferenceFps)
                        .put("inferenceInFlight", pipelineStats.inferenceInFlight)
                        .put("skippedInferenceFrames", pipelineStats.skippedInferenceFrames)
                        .put("lastInferenceStartedAtMs", pipelineStats.lastInferenceStartedAtMs)
                        .put("inferenceBusyMs", pipelineStats.inferenceBusyMs)
                        .put("lastInferenceLatencyMs", pipelineStats.lastInferenceLatencyMs)
                        .put("lastInferenceCompletedAtMs", pipelineStats.lastInferenceCompletedAtMs)
                        .put("overlayStaleMs", pipelineStats.overlayStaleMs)
                        .put("error", pipelineStats.error ?: "")
                )
                .put("sync", JSONObject().put("pendingUploads", pendingUploads))
            // This post runs inside the catch, so a v1 failure escapes this method rather than
            // becoming a warning.
            post("/api/v1/heartbeat", legacyPayload, useBearer = false)
            val reason = error.message ?: error.javaClass.simpleName
            SyncResult(
                usedLegacyEndpoint = true,
                warning = "Using legacy v1 heartbeat: $reason"
            )
        }
    }

    /**
     * Sends body as a POST to serverUrl plus path and returns the parsed JSON response. Any
     * non-2xx status, I/O error or unparsable body becomes an exception, which both fallback
     * methods catch.
     */
    private fun post(path: String, body: JSONObject, useBearer: Boolean): JSONObject {
        // trimEnd removes every trailing slash, so a serverUrl ending in "/" or "//" joined to
        // "/api/v1/counts" gives exactly one slash at the join.
        val baseUrl = credentials.serverUrl.trimEnd('/')
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // The connect and read limits each allow 8 seconds, so a stalled server fails a call
            // after about 16 seconds at most, before the fallback even starts.
            connectTimeout = 8_000
            readTimeout = 8_000
            doOutput = true
            setRequestProperty("content-type", "application/json")
            // The same token is sent under one of two headers, chosen by the endpoint version.
            if (useBearer) {
                setRequestProperty("authorization", "Bearer ${credentials.token}")
            } else {
                setRequestProperty("x-api-key", credentials.token)
            }
        }
        // use closes the writer, and with it the connection's output stream, which ends the
        // request body before the status is read.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(body.toString())
        }
        // Reading responseCode completes the exchange and blocks within the timeouts. A network
        // failure throws IOException here and propagates to the caller.
        val status = connection.responseCode
        // For a non-2xx status the body comes from errorStream. When the connection has no error
        // stream, the !! below throws NullPointerException instead, which the callers catch like
        // any other failure.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { it.readText() }
        // The body is read before this check so that the server's error text ends up in the
        // exception message, and from there in the SyncResult warning.
        if (status !in 200..299) {
            // Throwing IllegalStateException on every non-2xx status is what sends the public
            // methods down their legacy paths.
            throw IllegalStateException("SOZO API $path failed with HTTP $status: $text")
        }
        // Even a 2xx response must hold a JSON object; an empty or non-object body makes this
        // constructor throw JSONException.
        return JSONObject(text)
    }

    /**
     * Both heartbeat payloads use this builder, so v2 and v1 receive identical deviceHealth
     * sections; each key matches its property name.
     */
    private fun healthJson(health: DeviceHealthSnapshot): JSONObject {
        return JSONObject()
            .put("appUptimeMs", health.appUptimeMs)
            .put("runtimeUsedMemoryMb", health.runtimeUsedMemoryMb)
            .put("runtimeMaxMemoryMb", health.runtimeMaxMemoryMb)
            .put("storageFreeMb", health.storageFreeMb)
            .put("storageTotalMb", health.storageTotalMb)
            .put("batteryPercent", health.batteryPercent)
            .put("batteryTemperatureC", health.batteryTemperatureC)
            .put("charging", health.charging)
            .put("wakeLockHeld", health.wakeLockHeld)
            .put("wifiLockHeld", health.wifiLockHeld)
            .put("powerSaveMode", health.powerSaveMode)
            .put("batteryOptimizationIgnored", health.batteryOptimizationIgnored)
    }

    /**
     * Both heartbeat payloads share this builder for the localStore section, with keys copied from
     * the LocalStoreStats properties.
     */
    private fun storeJson(store: LocalStoreStats): JSONObject {
        return JSONObject()
            .put("totalEvents", store.totalEvents)
            .put("pendingEvents", store.pendingEvents)
            .put("uploadedEvents", store.uploadedEvents)
            .put("diagnosticEvents", store.diagnosticEvents)
            .put("oldestPendingAt", store.oldestPendingAt)
            .put("newestPendingAt", store.newestPendingAt)
            .put("databaseSizeBytes", store.databaseSizeBytes)
            .put("retentionDays", store.retentionDays)
            .put("lastPrunedUploadedRows", store.lastPrunedUploadedRows)
    }

    /**
     * Nests the two stats objects under "preview" and "official", using the same per-stage layout
     * for each.
     */
    private fun countingEngineJson(
        previewCountingStats: CountingDecisionStats,
        officialCountingStats: CountingDecisionStats
    ): JSONObject {
        return JSONObject()
            .put("preview", countingDecisionJson(previewCountingStats))
            .put("official", countingDecisionJson(officialCountingStats))
    }

    /**
     * Writes the rejection counters, the eventsEmitted count and the last decision fields of one
     * CountingDecisionStats under their property names.
     */
    private fun countingDecisionJson(stats: CountingDecisionStats): JSONObject {
        return JSONObject()
            .put("trackEvaluations", stats.trackEvaluations)
            .put("trackLineEvaluations", stats.trackLineEvaluations)
            .put("rejectedYoungTrack", stats.rejectedYoungTrack)
            .put("rejectedLowConfidenceTrack", stats.rejectedLowConfidenceTrack)
            .put("rejectedMissedTrack", stats.rejectedMissedTrack)
            .put("rejectedStaleProjection", stats.rejectedStaleProjection)
            .put("rejectedNoPreviousState", stats.rejectedNoPreviousState)
            .put("rejectedDuplicateTrackLine", stats.rejectedDuplicateTrackLine)
            .put("rejectedUnconfirmedSides", stats.rejectedUnconfirmedSides)
            .put("rejectedNoGateCrossing", stats.rejectedNoGateCrossing)
            .put("rejectedLowMovement", stats.rejectedLowMovement)
            .put("rejectedWeakDirection", stats.rejectedWeakDirection)
            .put("rejectedOutsideSegment", stats.rejectedOutsideSegment)
            .put("eventsEmitted", stats.eventsEmitted)
            .put("lastDecision", stats.lastDecision)
            .put("lastAcceptedDirection", stats.lastAcceptedDirection)
            .put("lastAcceptedTrackId", stats.lastAcceptedTrackId)
    }

    /**
     * Builds the count snapshot used by both the v2 event batch and the v1 counts post.
     */
    private fun snapshotJson(totals: List<CountTotals>): JSONObject {
        // An empty totals list gives an empty zones array, and the snapshot is still sent.
        val zones = JSONArray()
        // Each zone gets one camera entry that describes this device, repeating the zone's in and
        // out counts. Its inside value appears twice: as the zone's occupancy and as the camera's
        // records.
        totals.forEach { zone ->
            zones.put(
                JSONObject()
                    .put("id", zone.zoneId)
                    .put("name", zone.zoneName)
                    .put("in", zone.inCount)
                    .put("out", zone.outCount)
                    .put("occupancy", zone.inside)
                    .put(
                        "cameras",
                        JSONArray().put(
                            JSONObject()
                                .put("name", credentials.deviceId)
                                .put("online", true)
                                .put("deviceId", credentials.deviceId)
                                .put("deviceType", "android-edge")
                                .put("in", zone.inCount)
                                .put("out", zone.outCount)
                                .put("records", zone.inside)
                                .put("zoneName", zone.zoneName)
                        )
                    )
            )
        }
        // capturedAt is the ISO-8601 UTC instant at which this snapshot is built, not when the
        // counts were taken. The event id is sent as both eventId and sessionId.
        return JSONObject()
            .put("eventId", credentials.eventId)
            .put("sessionId", credentials.eventId)
            .put("collectorId", credentials.deviceId)
            .put("deviceId", credentials.deviceId)
            .put("deviceType", "android-edge")
            .put("capturedAt", Instant.now().toString())
            .put("zones", zones)
    }

    /**
     * Collects the ids that the legacy path reports as accepted, keeping batch order and any
     * duplicates.
     */
    private fun eventIds(events: JSONArray): List<String> {
        return buildList {
            for (index in 0 until events.length()) {
                // An entry that is not an object, or that lacks eventId, yields "". For example,
                // [{"eventId":"a"}, "s", {"x":1}, {"eventId":" "}] gives ["a"], since the blank id
                // is also dropped.
                val eventId = events.optJSONObject(index)?.optString("eventId").orEmpty()
                if (eventId.isNotBlank()) add(eventId)
            }
        }
    }
}
