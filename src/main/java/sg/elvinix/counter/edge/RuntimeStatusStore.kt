/*
 * Keeps a snapshot of the counting service's runtime state in a private SharedPreferences file and
 * rebuilds it as a RuntimeStatus for readers. The running service flattens pipeline statistics,
 * zone totals, local store figures and device health into one editor batch through write(). read()
 * rebuilds the snapshot from the same keys, but takes calibration, empty-scene and preview-trial
 * validation from DeviceSettings rather than from the stored copies. The mark and reset methods
 * each overwrite a fixed subset of keys and leave the rest as last written. lastUpdatedAtMs works
 * as a heartbeat: if a stored running flag goes more than SERVICE_HEARTBEAT_STALE_MS without a
 * refresh, read() records the service as stopped and returns a stopped copy. Key strings are
 * spelled out separately in each method, so adding or renaming a field means editing read, write
 * and every mark or reset method that touches it.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.content.SharedPreferences

/**
 * Has no state of its own besides the preferences handle, so any number of instances over the same
 * context read and write the same file.
 */
class RuntimeStatusStore(context: Context) {
    /**
     * Keeps the application context rather than the one passed in, so a store made from a
     * short-lived component does not keep that component reachable; it is also used to build a
     * fresh DeviceSettings on each read and preview reset.
     */
    private val appContext = context.applicationContext
    /**
     * Every key written or read by this class lives in this one file, apart from the validation
     * data read() takes from DeviceSettings.
     */
    private val prefs = appContext.getSharedPreferences("sozo-runtime-status", Context.MODE_PRIVATE)

    /**
     * Missing keys fall back to idle defaults, so a read before the first write gives zero
     * counters, a "warming" health status, detector "none", battery percent -1, 90 retention days
     * and an overlay age of Long.MAX_VALUE. serviceRunning also defaults to false, so the
     * stale-heartbeat branch cannot fire on an empty file.
     */
    fun read(): RuntimeStatus {
        // A new DeviceSettings is built on every call, so settings changed since the last read
        // show up immediately.
        val settings = DeviceSettings(appContext)
        // Fetched once so all five preview-trial fields in the result come from the same
        // validation record.
        val previewTrialValidation = settings.previewTrialValidation()
        // Calibration validity and its message come from evaluating the current counting line, not
        // from the countingCalibration keys that write() stores, so a changed line is reflected
        // even while the service is not writing.
        val calibration = CountingCalibrationPolicy.evaluate(settings.countingLine())
        // Fractional values are read through doublePreference because write() stores them as
        // strings. Each getString is followed by an elvis fallback because the platform method
        // returns a nullable String.
        val status = RuntimeStatus(
            serviceRunning = prefs.getBoolean("serviceRunning", false),
            cameraBound = prefs.getBoolean("cameraBound", false),
            aiDetectionEnabled = prefs.getBoolean("aiDetectionEnabled", false),
            officialCountingEnabled = prefs.getBoolean("officialCountingEnabled", false),
            countingArmed = prefs.getBoolean("countingArmed", false),
            countingWarmupRemainingSeconds = prefs.getInt("countingWarmupRemainingSeconds", 0),
            countingCalibrationValid = calibration.valid,
            countingCalibrationMessage = calibration.message,
            emptySceneValidated = settings.emptySceneValidation().validated,
            emptySceneValidatedAt = settings.emptySceneValidation().validatedAt,
            commissioningResetDone = prefs.getBoolean("commissioningResetDone", false),
            commissioningResetAt = prefs.getString("commissioningResetAt", "") ?: "",
            aiProfile = prefs.getString("aiProfile", AiPerformanceProfile.BALANCED.id)
                ?: AiPerformanceProfile.BALANCED.id,
            detectionScoreThreshold = prefs.getFloat("detectionScoreThreshold", AiPerformanceProfile.BALANCED.yoloScoreThreshold),
            trackStartConfidence = prefs.getFloat("trackStartConfidence", VisionTuning.DEFAULT_TRACK_START_CONFIDENCE),
            trackContinueConfidence = prefs.getFloat("trackContinueConfidence", VisionTuning.DEFAULT_TRACK_CONTINUE_CONFIDENCE),
            maxTrackMisses = prefs.getInt("maxTrackMisses", VisionTuning.DEFAULT_MAX_TRACK_MISSES),
            detectorName = prefs.getString("detectorName", "none") ?: "none",
            detectorError = prefs.getString("detectorError", "") ?: "",
            frameWidth = prefs.getInt("frameWidth", 0),
            frameHeight = prefs.getInt("frameHeight", 0),
            framesSeen = prefs.getLong("framesSeen", 0),
            framesAnalyzed = prefs.getLong("framesAnalyzed", 0),
            detectionsSeen = prefs.getLong("detectionsSeen", 0),
            detectionsRejectedByZone = prefs.getLong("detectionsRejectedByZone", 0),
            recentInferenceFrames = prefs.getInt("recentInferenceFrames", 0),
            recentDetectedFrames = prefs.getInt("recentDetectedFrames", 0),
            recentDetectionCount = prefs.getInt("recentDetectionCount", 0),
            recentDetectionAvgConfidence = prefs.doublePreference("recentDetectionAvgConfidence"),
            recentDetectionMinConfidence = prefs.doublePreference("recentDetectionMinConfidence"),
            recentDetectionMaxConfidence = prefs.doublePreference("recentDetectionMaxConfidence"),
            emptyGateStatsAvailable = prefs.getBoolean("emptyGateStatsAvailable", false),
            emptyGateBoxCount = prefs.getInt("emptyGateBoxCount", 0),
            emptyGateTrackCount = prefs.getInt("emptyGateTrackCount", 0),
            emptyGateStableTrackCount = prefs.getInt("emptyGateStableTrackCount", 0),
            emptyGateOverlayAgeMs = prefs.getLong("emptyGateOverlayAgeMs", Long.MAX_VALUE),
            activeTracks = prefs.getInt("activeTracks", 0),
            stableTracks = prefs.getInt("stableTracks", 0),
            projectedTracks = prefs.getInt("projectedTracks", 0),
            totalTracksStarted = prefs.getLong("totalTracksStarted", 0),
            totalTrackMatches = prefs.getLong("totalTrackMatches", 0),
            totalTrackMisses = prefs.getLong("totalTrackMisses", 0),
            totalTracksDropped = prefs.getLong("totalTracksDropped", 0),
            totalDuplicateStartsSuppressed = prefs.getLong("totalDuplicateStartsSuppressed", 0),
            recentTrackingFrames = prefs.getInt("recentTrackingFrames", 0),
            recentDetections = prefs.getInt("recentDetections", 0),
            recentTrackMatches = prefs.getInt("recentTrackMatches", 0),
            recentNewTracks = prefs.getInt("recentNewTracks", 0),
            recentTrackMisses = prefs.getInt("recentTrackMisses", 0),
            recentTracksDropped = prefs.getInt("recentTracksDropped", 0),
            recentDuplicateStartsSuppressed = prefs.getInt("recentDuplicateStartsSuppressed", 0),
            recentTrackMatchRate = prefs.doublePreference("recentTrackMatchRate"),
            recentTrackMissRate = prefs.doublePreference("recentTrackMissRate"),
            recentTrackDropRate = prefs.doublePreference("recentTrackDropRate"),
            lastDetections = prefs.getInt("lastDetections", 0),
            lastTrackMatches = prefs.getInt("lastTrackMatches", 0),
            lastNewTracks = prefs.getInt("lastNewTracks", 0),
            lastDroppedTracks = prefs.getInt("lastDroppedTracks", 0),
            trackingHealthStatus = prefs.getString("trackingHealthStatus", "warming") ?: "warming",
            trackingHealthMessage = prefs.getString("trackingHealthMessage", "") ?: "",
            analysisFps = prefs.doublePreference("analysisFps"),
            inferenceFps = prefs.doublePreference("inferenceFps"),
            inferenceInFlight = prefs.getBoolean("inferenceInFlight", false),
            skippedInferenceFrames = prefs.getLong("skippedInferenceFrames", 0),
            lastInferenceStartedAtMs = prefs.getLong("lastInferenceStartedAtMs", 0),
            inferenceBusyMs = prefs.getLong("inferenceBusyMs", 0),
            lastInferenceLatencyMs = prefs.getLong("lastInferenceLatencyMs", 0),
            lastInferenceCompletedAtMs = prefs.getLong("lastInferenceCompletedAtMs", 0),
            overlayStaleMs = prefs.getLong("overlayStaleMs", 0),
            pipelineRestartReason = prefs.getString("pipelineRestartReason", "") ?: "",
            pipelineRestartedAtMs = prefs.getLong("pipelineRestartedAtMs", 0),
            inCount = prefs.getInt("inCount", 0),
            outCount = prefs.getInt("outCount", 0),
            occupancy = prefs.getInt("occupancy", 0),
            previewInCount = prefs.getInt("previewInCount", 0),
            previewOutCount = prefs.getInt("previewOutCount", 0),
            previewOccupancy = prefs.getInt("previewOccupancy", 0),
            previewEventCount = prefs.getInt("previewEventCount", 0),
            previewLastEventDirection = prefs.getString("previewLastEventDirection", "") ?: "",
            previewLastEventTrackId = prefs.getString("previewLastEventTrackId", "") ?: "",
            previewLastEventAt = prefs.getString("previewLastEventAt", "") ?: "",
            previewCountingEnabled = prefs.getBoolean("previewCountingEnabled", false),
            previewTrialValidated = previewTrialValidation.validated,
            previewTrialValidatedAt = previewTrialValidation.completedAt,
            previewTrialInObserved = previewTrialValidation.inObserved,
            previewTrialOutObserved = previewTrialValidation.outObserved,
            previewTrialLastObservedAt = previewTrialValidation.lastObservedAt,
            previewCountingDecisionStats = readCountingDecisionStats("preview"),
            officialCountingDecisionStats = readCountingDecisionStats("official"),
            pendingUploads = prefs.getInt("pendingUploads", 0),
            storedEvents = prefs.getInt("storedEvents", 0),
            uploadedEvents = prefs.getInt("uploadedEvents", 0),
            diagnosticEvents = prefs.getInt("diagnosticEvents", 0),
            oldestPendingAt = prefs.getString("oldestPendingAt", "") ?: "",
            newestPendingAt = prefs.getString("newestPendingAt", "") ?: "",
            databaseSizeBytes = prefs.getLong("databaseSizeBytes", 0),
            retentionDays = prefs.getInt("retentionDays", 90),
            lastPrunedUploadedRows = prefs.getInt("lastPrunedUploadedRows", 0),
            appUptimeMs = prefs.getLong("appUptimeMs", 0),
            stableRuntimeMs = prefs.getLong("stableRuntimeMs", 0),
            runtimeUsedMemoryMb = prefs.getLong("runtimeUsedMemoryMb", 0),
            runtimeMaxMemoryMb = prefs.getLong("runtimeMaxMemoryMb", 0),
            storageFreeMb = prefs.getLong("storageFreeMb", 0),
            storageTotalMb = prefs.getLong("storageTotalMb", 0),
            batteryPercent = prefs.getInt("batteryPercent", -1),
            batteryTemperatureC = prefs.doublePreference("batteryTemperatureC"),
            charging = prefs.getBoolean("charging", false),
            wakeLockHeld = prefs.getBoolean("wakeLockHeld", false),
            wifiLockHeld = prefs.getBoolean("wifiLockHeld", false),
            powerSaveMode = prefs.getBoolean("powerSaveMode", false),
            batteryOptimizationIgnored = prefs.getBoolean("batteryOptimizationIgnored", false),
            lastUpdatedAtMs = prefs.getLong("lastUpdatedAtMs", 0),
            lastSyncOk = prefs.getBoolean("lastSyncOk", false),
            lastError = prefs.getString("lastError", "") ?: "",
        )
        // A snapshot that says the service is running but has no timestamp, or one older than
        // SERVICE_HEARTBEAT_STALE_MS, is treated as a service that died without calling
        // markStopped.
        if (status.serviceRunning && status.isServiceHeartbeatStale()) {
            // Persisting the stopped state means later reads see serviceRunning false and skip
            // this branch. markStopped also stamps a fresh lastUpdatedAtMs.
            markStopped()
            // The stopped copy is built from the values just read instead of rereading the file,
            // so counts, store figures, health and sync fields keep what was loaded above.
            return status.asStoppedSnapshot()
        }
        // Only a running service with a fresh heartbeat, or a snapshot already marked stopped,
        // reaches this line.
        return status
    }

    /**
     * Called by the running service to publish a full snapshot. The preview, decision-stat and
     * empty-gate parameters default to empty values, but the others must be given. Each call
     * stamps lastUpdatedAtMs, so while the service runs it must call this, or
     * markStatusPublishFailed, at least every SERVICE_HEARTBEAT_STALE_MS, or the next read() will
     * mark it stopped.
     */
    fun write(
        serviceRunning: Boolean,
        pipelineStats: PipelineStats,
        totals: List<CountTotals> = emptyList(),
        previewTotals: List<CountTotals> = emptyList(),
        previewEventCount: Int = 0,
        previewLastEventDirection: String = "",
        previewLastEventTrackId: String = "",
        previewLastEventAt: String = "",
        previewCountingEnabled: Boolean = false,
        previewTrialValidated: Boolean = false,
        previewTrialValidatedAt: String = "",
        previewTrialInObserved: Boolean = false,
        previewTrialOutObserved: Boolean = false,
        previewTrialLastObservedAt: String = "",
        previewCountingDecisionStats: CountingDecisionStats = CountingDecisionStats(),
        officialCountingDecisionStats: CountingDecisionStats = CountingDecisionStats(),
        emptyGateStats: EmptySceneGateStats = EmptySceneGateStats(),
        officialCountingEnabled: Boolean,
        countingArmed: Boolean,
        countingWarmupRemainingSeconds: Int,
        countingCalibrationValid: Boolean,
        countingCalibrationMessage: String,
        emptySceneValidated: Boolean,
        emptySceneValidatedAt: String,
        commissioningResetDone: Boolean,
        commissioningResetAt: String,
        pendingUploads: Int,
        storeStats: LocalStoreStats,
        health: DeviceHealthSnapshot,
        lastSyncOk: Boolean,
        lastError: String,
        pipelineRestartReason: String = "",
        pipelineRestartedAtMs: Long = 0,
        stableRuntimeMs: Long = 0,
    ) {
        // Sums all zones into one total that keeps the seed's id and name. Only inside, inCount
        // and outCount are used afterwards. For example, zones with (inside 2, in 5, out 3) and
        // (inside 1, in 4, out 3) give inside 3, in 9, out 6. An empty list leaves the zero seed,
        // so 0 is stored.
        val aggregate = totals.fold(CountTotals("all", "All", 0, 0, 0)) { acc, zoneTotals ->
            CountTotals(
                zoneId = acc.zoneId,
                zoneName = acc.zoneName,
                inside = acc.inside + zoneTotals.inside,
                inCount = acc.inCount + zoneTotals.inCount,
                outCount = acc.outCount + zoneTotals.outCount,
            )
        }
        // Same summing for the preview zones. The "preview" id and name on the seed are never
        // stored; only the three sums are written below.
        val previewAggregate = previewTotals.fold(CountTotals("preview", "Preview", 0, 0, 0)) { acc, zoneTotals ->
            CountTotals(
                zoneId = acc.zoneId,
                zoneName = acc.zoneName,
                inside = acc.inside + zoneTotals.inside,
                inCount = acc.inCount + zoneTotals.inCount,
                outCount = acc.outCount + zoneTotals.outCount,
            )
        }

        // All keys go into one editor and apply(), which updates the in-memory map at once and
        // writes to disk later. Doubles are stored with toString so doublePreference can parse
        // them back. Occupancy is the summed inside count, and the calibration, empty-scene and
        // preview-trial values written here are not what read() returns for those fields.
        prefs.edit()
            .putBoolean("serviceRunning", serviceRunning)
            .putBoolean("cameraBound", pipelineStats.cameraBound)
            .putBoolean("aiDetectionEnabled", pipelineStats.aiDetectionEnabled)
            .putBoolean("officialCountingEnabled", officialCountingEnabled)
            .putBoolean("countingArmed", countingArmed)
            .putInt("countingWarmupRemainingSeconds", countingWarmupRemainingSeconds)
            .putBoolean("countingCalibrationValid", countingCalibrationValid)
            .putString("countingCalibrationMessage", countingCalibrationMessage)
            .putBoolean("emptySceneValidated", emptySceneValidated)
            .putString("emptySceneValidatedAt", emptySceneValidatedAt)
            .putBoolean("commissioningResetDone", commissioningResetDone)
            .putString("commissioningResetAt", commissioningResetAt)
            .putString("aiProfile", pipelineStats.aiProfile)
            .putFloat("detectionScoreThreshold", pipelineStats.detectionScoreThreshold)
            .putFloat("trackStartConfidence", pipelineStats.trackStartConfidence)
            .putFloat("trackContinueConfidence", pipelineStats.trackContinueConfidence)
            .putInt("maxTrackMisses", pipelineStats.maxTrackMisses)
            .putString("detectorName", pipelineStats.detectorName)
            .putString("detectorError", pipelineStats.detectorError)
            .putInt("frameWidth", pipelineStats.frameWidth)
            .putInt("frameHeight", pipelineStats.frameHeight)
            .putLong("framesSeen", pipelineStats.framesSeen)
            .putLong("framesAnalyzed", pipelineStats.framesAnalyzed)
            .putLong("detectionsSeen", pipelineStats.detectionsSeen)
            .putLong("detectionsRejectedByZone", pipelineStats.detectionsRejectedByZone)
            .putInt("recentInferenceFrames", pipelineStats.recentInferenceFrames)
            .putInt("recentDetectedFrames", pipelineStats.recentDetectedFrames)
            .putInt("recentDetectionCount", pipelineStats.recentDetectionCount)
            .putString("recentDetectionAvgConfidence", pipelineStats.recentDetectionAvgConfidence.toString())
            .putString("recentDetectionMinConfidence", pipelineStats.recentDetectionMinConfidence.toString())
            .putString("recentDetectionMaxConfidence", pipelineStats.recentDetectionMaxConfidence.toString())
            .putBoolean("emptyGateStatsAvailable", emptyGateStats.available)
            .putInt("emptyGateBoxCount", emptyGateStats.boxes)
            .putInt("emptyGateTrackCount", emptyGateStats.tracks)
            .putInt("emptyGateStableTrackCount", emptyGateStats.stableTracks)
            .putLong("emptyGateOverlayAgeMs", emptyGateStats.overlayAgeMs)
            .putInt("activeTracks", pipelineStats.activeTracks)
            .putInt("stableTracks", pipelineStats.stableTracks)
            .putInt("projectedTracks", pipelineStats.projectedTracks)
            .putLong("totalTracksStarted", pipelineStats.totalTracksStarted)
            .putLong("totalTrackMatches", pipelineStats.totalTrackMatches)
            .putLong("totalTrackMisses", pipelineStats.totalTrackMisses)
            .putLong("totalTracksDropped", pipelineStats.totalTracksDropped)
            .putLong("totalDuplicateStartsSuppressed", pipelineStats.totalDuplicateStartsSuppressed)
            .putInt("recentTrackingFrames", pipelineStats.recentTrackingFrames)
            .putInt("recentDetections", pipelineStats.recentDetections)
            .putInt("recentTrackMatches", pipelineStats.recentTrackMatches)
            .putInt("recentNewTracks", pipelineStats.recentNewTracks)
            .putInt("recentTrackMisses", pipelineStats.recentTrackMisses)
            .putInt("recentTracksDropped", pipelineStats.recentTracksDropped)
            .putInt("recentDuplicateStartsSuppressed", pipelineStats.recentDuplicateStartsSuppressed)
            .putString("recentTrackMatchRate", pipelineStats.recentTrackMatchRate.toString())
            .putString("recentTrackMissRate", pipelineStats.recentTrackMissRate.toString())
            .putString("recentTrackDropRate", pipelineStats.recentTrackDropRate.toString())
            .putInt("lastDetections", pipelineStats.lastDetections)
            .putInt("lastTrackMatches", pipelineStats.lastTrackMatches)
            .putInt("lastNewTracks", pipelineStats.lastNewTracks)
            .putInt("lastDroppedTracks", pipelineStats.lastDroppedTracks)
            .putString("trackingHealthStatus", pipelineStats.trackingHealthStatus)
            .putString("trackingHealthMessage", pipelineStats.trackingHealthMessage)
            .putString("analysisFps", pipelineStats.analysisFps.toString())
            .putString("inferenceFps", pipelineStats.inferenceFps.toString())
            .putBoolean("inferenceInFlight", pipelineStats.inferenceInFlight)
            .putLong("skippedInferenceFrames", pipelineStats.skippedInferenceFrames)
            .putLong("lastInferenceStartedAtMs", pipelineStats.lastInferenceStartedAtMs)
            .putLong("inferenceBusyMs", pipelineStats.inferenceBusyMs)
            .putLong("lastInferenceLatencyMs", pipelineStats.lastInferenceLatencyMs)
            .putLong("lastInferenceCompletedAtMs", pipelineStats.lastInferenceCompletedAtMs)
            .putLong("overlayStaleMs", pipelineStats.overlayStaleMs)
            .putString("pipelineRestartReason", pipelineRestartReason)
            .putLong("pipelineRestartedAtMs", pipelineRestartedAtMs)
            .putInt("inCount", aggregate.inCount)
            .putInt("outCount", aggregate.outCount)
            .putInt("occupancy", aggregate.inside)
            .putInt("previewInCount", previewAggregate.inCount)
            .putInt("previewOutCount", previewAggregate.outCount)
            .putInt("previewOccupancy", previewAggregate.inside)
            .putInt("previewEventCount", previewEventCount)
            .putString("previewLastEventDirection", previewLastEventDirection)
            .putString("previewLastEventTrackId", previewLastEventTrackId)
            .putString("previewLastEventAt", previewLastEventAt)
            .putBoolean("previewCountingEnabled", previewCountingEnabled)
            .putBoolean("previewTrialValidated", previewTrialValidated)
            .putString("previewTrialValidatedAt", previewTrialValidatedAt)
            .putBoolean("previewTrialInObserved", previewTrialInObserved)
            .putBoolean("previewTrialOutObserved", previewTrialOutObserved)
            .putString("previewTrialLastObservedAt", previewTrialLastObservedAt)
            .putCountingDecisionStats("preview", previewCountingDecisionStats)
            .putCountingDecisionStats("official", officialCountingDecisionStats)
            .putInt("pendingUploads", pendingUploads)
            .putInt("storedEvents", storeStats.totalEvents)
            .putInt("uploadedEvents", storeStats.uploadedEvents)
            .putInt("diagnosticEvents", storeStats.diagnosticEvents)
            .putString("oldestPendingAt", storeStats.oldestPendingAt)
            .putString("newestPendingAt", storeStats.newestPendingAt)
            .putLong("databaseSizeBytes", storeStats.databaseSizeBytes)
            .putInt("retentionDays", storeStats.retentionDays)
            .putInt("lastPrunedUploadedRows", storeStats.lastPrunedUploadedRows)
            .putLong("appUptimeMs", health.appUptimeMs)
            .putLong("stableRuntimeMs", stableRuntimeMs)
            .putLong("runtimeUsedMemoryMb", health.runtimeUsedMemoryMb)
            .putLong("runtimeMaxMemoryMb", health.runtimeMaxMemoryMb)
            .putLong("storageFreeMb", health.storageFreeMb)
            .putLong("storageTotalMb", health.storageTotalMb)
            .putInt("batteryPercent", health.batteryPercent)
            .putString("batteryTemperatureC", health.batteryTemperatureC.toString())
            .putBoolean("charging", health.charging)
            .putBoolean("wakeLockHeld", health.wakeLockHeld)
            .putBoolean("wifiLockHeld", health.wifiLockHeld)
            .putBoolean("powerSaveMode", health.powerSaveMode)
            .putBoolean("batteryOptimizationIgnored", health.batteryOptimizationIgnored)
            .putLong("lastUpdatedAtMs", System.currentTimeMillis())
            .putBoolean("lastSyncOk", lastSyncOk)
            .putString("lastError", lastError)
            .apply()
    }

    /**
     * Resets the live pipeline metrics to idle values, key for key the same set and values that
     * asStoppedSnapshot puts in its copy, so a caller sees the same result from that copy or from
     * a later read. Counts, store figures, battery and sync fields, lastError and
     * lastInferenceLatencyMs are left untouched. The decision statistics for both prefixes are
     * zeroed, so those running totals are lost on every stop.
     */
    fun markStopped() {
        // Rates and frame rates are written as the string "0.0" to keep the string encoding that
        // doublePreference parses, and the overlay age goes back to Long.MAX_VALUE, the same value
        // read() uses when the key is missing.
        prefs.edit()
            .putBoolean("serviceRunning", false)
            .putBoolean("cameraBound", false)
            .putBoolean("countingArmed", false)
            .putInt("countingWarmupRemainingSeconds", 0)
            .putBoolean("wakeLockHeld", false)
            .putBoolean("wifiLockHeld", false)
            .putLong("stableRuntimeMs", 0)
            .putString("analysisFps", "0.0")
            .putString("inferenceFps", "0.0")
            .putBoolean("inferenceInFlight", false)
            .putLong("lastInferenceStartedAtMs", 0)
            .putLong("inferenceBusyMs", 0)
            .putLong("overlayStaleMs", 0)
            .putInt("recentInferenceFrames", 0)
            .putInt("recentDetectedFrames", 0)
            .putInt("recentDetectionCount", 0)
            .putString("recentDetectionAvgConfidence", "0.0")
            .putString("recentDetectionMinConfidence", "0.0")
            .putString("recentDetectionMaxConfidence", "0.0")
            .putBoolean("emptyGateStatsAvailable", false)
            .putInt("emptyGateBoxCount", 0)
            .putInt("emptyGateTrackCount", 0)
            .putInt("emptyGateStableTrackCount", 0)
            .putLong("emptyGateOverlayAgeMs", Long.MAX_VALUE)
            .putInt("activeTracks", 0)
            .putInt("stableTracks", 0)
            .putInt("projectedTracks", 0)
            .putLong("totalTracksStarted", 0)
            .putLong("totalTrackMatches", 0)
            .putLong("totalTrackMisses", 0)
            .putLong("totalTracksDropped", 0)
            .putLong("totalDuplicateStartsSuppressed", 0)
            .putInt("recentTrackingFrames", 0)
            .putInt("recentDetections", 0)
            .putInt("recentTrackMatches", 0)
            .putInt("recentNewTracks", 0)
            .putInt("recentTrackMisses", 0)
            .putInt("recentTracksDropped", 0)
            .putInt("recentDuplicateStartsSuppressed", 0)
            .putString("recentTrackMatchRate", "0.0")
            .putString("recentTrackMissRate", "0.0")
            .putString("recentTrackDropRate", "0.0")
            .putInt("lastDetections", 0)
            .putInt("lastTrackMatches", 0)
            .putInt("lastNewTracks", 0)
            .putInt("lastDroppedTracks", 0)
            .putString("trackingHealthStatus", "camera-off")
            .putString("trackingHealthMessage", "Camera service stopped")
            .putBoolean("previewCountingEnabled", false)
            .putCountingDecisionStats("preview", CountingDecisionStats())
            .putCountingDecisionStats("official", CountingDecisionStats())
            .putString("detectorName", "none")
            .putString("detectorError", "")
            .putLong("lastUpdatedAtMs", System.currentTimeMillis())
            .apply()
    }

    /**
     * Writes the same idle reset as markStopped, but puts the caller's message in
     * trackingHealthMessage instead of the fixed stopped text. It also sets lastSyncOk to false
     * and lastError to the same message, which markStopped leaves alone.
     */
    fun markStartBlocked(message: String) {
        // Because the message goes into both trackingHealthMessage and lastError, a reader that
        // shows either field sees why the service is not running.
        prefs.edit()
            .putBoolean("serviceRunning", false)
            .putBoolean("cameraBound", false)
            .putBoolean("countingArmed", false)
            .putInt("countingWarmupRemainingSeconds", 0)
            .putBoolean("wakeLockHeld", false)
            .putBoolean("wifiLockHeld", false)
            .putLong("stableRuntimeMs", 0)
            .putBoolean("inferenceInFlight", false)
            .putString("analysisFps", "0.0")
            .putString("inferenceFps", "0.0")
            .putLong("lastInferenceStartedAtMs", 0)
            .putLong("inferenceBusyMs", 0)
            .putLong("overlayStaleMs", 0)
            .putInt("recentInferenceFrames", 0)
            .putInt("recentDetectedFrames", 0)
            .putInt("recentDetectionCount", 0)
            .putString("recentDetectionAvgConfidence", "0.0")
            .putString("recentDetectionMinConfidence", "0.0")
            .putString("recentDetectionMaxConfidence", "0.0")
            .putBoolean("emptyGateStatsAvailable", false)
            .putInt("emptyGateBoxCount", 0)
            .putInt("emptyGateTrackCount", 0)
            .putInt("emptyGateStableTrackCount", 0)
            .putLong("emptyGateOverlayAgeMs", Long.MAX_VALUE)
            .putInt("activeTracks", 0)
            .putInt("stableTracks", 0)
            .putInt("projectedTracks", 0)
            .putLong("totalTracksStarted", 0)
            .putLong("totalTrackMatches", 0)
            .putLong("totalTrackMisses", 0)
            .putLong("totalTracksDropped", 0)
            .putLong("totalDuplicateStartsSuppressed", 0)
            .putInt("recentTrackingFrames", 0)
            .putInt("recentDetections", 0)
            .putInt("recentTrackMatches", 0)
            .putInt("recentNewTracks", 0)
            .putInt("recentTrackMisses", 0)
            .putInt("recentTracksDropped", 0)
            .putInt("recentDuplicateStartsSuppressed", 0)
            .putString("recentTrackMatchRate", "0.0")
            .putString("recentTrackMissRate", "0.0")
            .putString("recentTrackDropRate", "0.0")
            .putInt("lastDetections", 0)
            .putInt("lastTrackMatches", 0)
            .putInt("lastNewTracks", 0)
            .putInt("lastDroppedTracks", 0)
            .putString("trackingHealthStatus", "camera-off")
            .putString("trackingHealthMessage", message)
            .putBoolean("previewCountingEnabled", false)
            .putCountingDecisionStats("preview", CountingDecisionStats())
            .putCountingDecisionStats("official", CountingDecisionStats())
            .putString("detectorName", "none")
            .putString("detectorError", "")
            .putBoolean("lastSyncOk", false)
            .putString("lastError", message)
            .putLong("lastUpdatedAtMs", System.currentTimeMillis())
            .apply()
    }

    /**
     * Touches only three keys. Setting serviceRunning and a fresh lastUpdatedAtMs keeps read()
     * from treating the service as stale for another SERVICE_HEARTBEAT_STALE_MS even though no
     * full snapshot was written. Every other field keeps its last written value, and lastSyncOk is
     * not changed.
     */
    fun markStatusPublishFailed(message: String) {
        prefs.edit()
            .putBoolean("serviceRunning", true)
            .putString("lastError", message)
            .putLong("lastUpdatedAtMs", System.currentTimeMillis())
            .apply()
    }

    /**
     * Zeros the official and preview counts, the upload and store figures, and both decision-stat
     * sets, and disarms counting. retentionDays is not reset. The preview-trial keys are cleared
     * here, but DeviceSettings is not, so read() keeps reporting whatever trial validation
     * DeviceSettings still holds.
     */
    fun resetLocalCounts(commissioningResetAt: String = "") {
        // commissioningResetDone follows isNotBlank on the given text: the default "" stores
        // false, any text with a non-space character stores true, and "  " stores false while the
        // spaces themselves are kept in commissioningResetAt.
        prefs.edit()
            .putInt("inCount", 0)
            .putInt("outCount", 0)
            .putInt("occupancy", 0)
            .putInt("pendingUploads", 0)
            .putInt("storedEvents", 0)
            .putInt("uploadedEvents", 0)
            .putInt("previewInCount", 0)
            .putInt("previewOutCount", 0)
            .putInt("previewOccupancy", 0)
            .putInt("previewEventCount", 0)
            .putString("previewLastEventDirection", "")
            .putString("previewLastEventTrackId", "")
            .putString("previewLastEventAt", "")
            .putBoolean("previewCountingEnabled", false)
            .putBoolean("previewTrialValidated", false)
            .putString("previewTrialValidatedAt", "")
            .putBoolean("previewTrialInObserved", false)
            .putBoolean("previewTrialOutObserved", false)
            .putString("previewTrialLastObservedAt", "")
            .putCountingDecisionStats("preview", CountingDecisionStats())
            .putCountingDecisionStats("official", CountingDecisionStats())
            .putBoolean("commissioningResetDone", commissioningResetAt.isNotBlank())
            .putString("commissioningResetAt", commissioningResetAt)
            .putBoolean("countingArmed", false)
            .putString("oldestPendingAt", "")
            .putString("newestPendingAt", "")
            .putLong("databaseSizeBytes", 0)
            .putInt("lastPrunedUploadedRows", 0)
            .putLong("lastUpdatedAtMs", System.currentTimeMillis())
            .apply()
    }

    /**
     * Clears only the preview side: official counts, official decision stats and
     * previewCountingEnabled keep their values.
     */
    fun resetPreviewCounts() {
        // read() takes the preview-trial fields from DeviceSettings, so the validation is cleared
        // there first; clearing only the keys below would still leave the old trial showing in the
        // next read.
        DeviceSettings(appContext).clearPreviewTrialValidation()
        // The trial keys are cleared here as well, so the stored copy matches until the next
        // write().
        prefs.edit()
            .putInt("previewInCount", 0)
            .putInt("previewOutCount", 0)
            .putInt("previewOccupancy", 0)
            .putInt("previewEventCount", 0)
            .putString("previewLastEventDirection", "")
            .putString("previewLastEventTrackId", "")
            .putString("previewLastEventAt", "")
            .putBoolean("previewTrialValidated", false)
            .putString("previewTrialValidatedAt", "")
            .putBoolean("previewTrialInObserved", false)
            .putBoolean("previewTrialOutObserved", false)
            .putString("previewTrialLastObservedAt", "")
            .putCountingDecisionStats("preview", CountingDecisionStats())
            .putLong("lastUpdatedAtMs", System.currentTimeMillis())
            .apply()
    }

    /**
     * Keys are the prefix, then "Counting", then the field name; "preview" gives keys such as
     * previewCountingEventsEmitted. The spelling must stay identical to putCountingDecisionStats,
     * or the read falls back to 0 and "" for the mismatched field.
     */
    private fun readCountingDecisionStats(prefix: String): CountingDecisionStats {
        return CountingDecisionStats(
            trackEvaluations = prefs.getLong("${prefix}CountingTrackEvaluations", 0L),
            trackLineEvaluations = prefs.getLong("${prefix}CountingTrackLineEvaluations", 0L),
            rejectedYoungTrack = prefs.getLong("${prefix}CountingRejectedYoungTrack", 0L),
            rejectedLowConfidenceTrack = prefs.getLong("${prefix}CountingRejectedLowConfidenceTrack", 0L),
            rejectedMissedTrack = prefs.getLong("${prefix}CountingRejectedMissedTrack", 0L),
            rejectedStaleProjection = prefs.getLong("${prefix}CountingRejectedStaleProjection", 0L),
            rejectedNoPreviousState = prefs.getLong("${prefix}CountingRejectedNoPreviousState", 0L),
            rejectedDuplicateTrackLine = prefs.getLong("${prefix}CountingRejectedDuplicateTrackLine", 0L),
            rejectedUnconfirmedSides = prefs.getLong("${prefix}CountingRejectedUnconfirmedSides", 0L),
            rejectedNoGateCrossing = prefs.getLong("${prefix}CountingRejectedNoGateCrossing", 0L),
            rejectedLowMovement = prefs.getLong("${prefix}CountingRejectedLowMovement", 0L),
            rejectedWeakDirection = prefs.getLong("${prefix}CountingRejectedWeakDirection", 0L),
            rejectedOutsideSegment = prefs.getLong("${prefix}CountingRejectedOutsideSegment", 0L),
            eventsEmitted = prefs.getLong("${prefix}CountingEventsEmitted", 0L),
            lastDecision = prefs.getString("${prefix}CountingLastDecision", "") ?: "",
            lastAcceptedDirection = prefs.getString("${prefix}CountingLastAcceptedDirection", "") ?: "",
            lastAcceptedTrackId = prefs.getString("${prefix}CountingLastAcceptedTrackId", "") ?: "",
        )
    }

    /**
     * An extension on the editor that returns the same editor, so it can sit inside an existing
     * edit() chain. It does not apply anything itself; the apply() in the calling chain commits
     * these keys with the rest.
     */
    private fun SharedPreferences.Editor.putCountingDecisionStats(
        prefix: String,
        stats: CountingDecisionStats,
    ): SharedPreferences.Editor {
        // Writes the same seventeen keys, with the same prefix scheme, that
        // readCountingDecisionStats reads back.
        return putLong("${prefix}CountingTrackEvaluations", stats.trackEvaluations)
            .putLong("${prefix}CountingTrackLineEvaluations", stats.trackLineEvaluations)
            .putLong("${prefix}CountingRejectedYoungTrack", stats.rejectedYoungTrack)
            .putLong("${prefix}CountingRejectedLowConfidenceTrack", stats.rejectedLowConfidenceTrack)
            .putLong("${prefix}CountingRejectedMissedTrack", stats.rejectedMissedTrack)
            .putLong("${prefix}CountingRejectedStaleProjection", stats.rejectedStaleProjection)
            .putLong("${prefix}CountingRejectedNoPreviousState", stats.rejectedNoPreviousState)
            .putLong("${prefix}CountingRejectedDuplicateTrackLine", stats.rejectedDuplicateTrackLine)
            .putLong("${prefix}CountingRejectedUnconfirmedSides", stats.rejectedUnconfirmedSides)
            .putLong("${prefix}CountingRejectedNoGateCrossing", stats.rejectedNoGateCrossing)
            .putLong("${prefix}CountingRejectedLowMovement", stats.rejectedLowMovement)
            .putLong("${prefix}CountingRejectedWeakDirection", stats.rejectedWeakDirection)
            .putLong("${prefix}CountingRejectedOutsideSegment", stats.rejectedOutsideSegment)
            .putLong("${prefix}CountingEventsEmitted", stats.eventsEmitted)
            .putString("${prefix}CountingLastDecision", stats.lastDecision)
            .putString("${prefix}CountingLastAcceptedDirection", stats.lastAcceptedDirection)
            .putString("${prefix}CountingLastAcceptedTrackId", stats.lastAcceptedTrackId)
    }

    /**
     * Converts whatever type is stored under the key into a Double, and falls back to 0.0 for a
     * missing key or any other type. A string is parsed, and one that does not parse, such as
     * "abc", gives 0.0. A Long is taken as the raw bit pattern of a double, so a plain count
     * stored as the long 3 comes back as a tiny number, not 3.0. Float and Int are widened.
     */
    private fun SharedPreferences.doublePreference(name: String): Double {
        // Reading through all gets the raw value so its type can be checked first; getString on a
        // key that holds a non-string value throws ClassCastException. all returns every entry in
        // the file, so each read() builds that map once per fractional field, nine times in all.
        val value = all[name]
        // The order of branches does not matter, because a stored value has exactly one of these
        // types.
        return when (value) {
            is String -> value.toDoubleOrNull() ?: 0.0
            is Long -> Double.fromBits(value)
            is Float -> value.toDouble()
            is Int -> value.toDouble()
            is Double -> value
            else -> 0.0
        }
    }

    /**
     * nowMs defaults to the wall clock but can be given, so the check can be run against a fixed
     * time.
     */
    private fun RuntimeStatus.isServiceHeartbeatStale(
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        // A zero or negative timestamp always counts as stale. Otherwise the gap must exceed the
        // limit strictly: a last update at 100000 read at 116000 gives 16000 > 15000, so the
        // service is stale, while a read at 115000 gives exactly 15000 and is not.
        return lastUpdatedAtMs <= 0L ||
            nowMs - lastUpdatedAtMs > SERVICE_HEARTBEAT_STALE_MS
    }

    /**
     * Makes the returned snapshot agree with what markStopped has just written, while leaving the
     * counts, store figures, health, sync fields and fields recomputed from DeviceSettings as they
     * were read. lastUpdatedAtMs comes from a separate clock call, so it can differ by a few
     * milliseconds from the value markStopped stored.
     */
    private fun RuntimeStatus.asStoppedSnapshot(): RuntimeStatus {
        // copy changes only the fields named here, so a field added to RuntimeStatus keeps its
        // stored value in the stopped snapshot unless it is added to this list and to markStopped.
        return copy(
            serviceRunning = false,
            cameraBound = false,
            countingArmed = false,
            countingWarmupRemainingSeconds = 0,
            detectorName = "none",
            detectorError = "",
            recentInferenceFrames = 0,
            recentDetectedFrames = 0,
            recentDetectionCount = 0,
            recentDetectionAvgConfidence = 0.0,
            recentDetectionMinConfidence = 0.0,
            recentDetectionMaxConfidence = 0.0,
            emptyGateStatsAvailable = false,
            emptyGateBoxCount = 0,
            emptyGateTrackCount = 0,
            emptyGateStableTrackCount = 0,
            emptyGateOverlayAgeMs = Long.MAX_VALUE,
            activeTracks = 0,
            stableTracks = 0,
            projectedTracks = 0,
            totalTracksStarted = 0,
            totalTrackMatches = 0,
            totalTrackMisses = 0,
            totalTracksDropped = 0,
            totalDuplicateStartsSuppressed = 0,
            recentTrackingFrames = 0,
            recentDetections = 0,
            recentTrackMatches = 0,
            recentNewTracks = 0,
            recentTrackMisses = 0,
            recentTracksDropped = 0,
            recentDuplicateStartsSuppressed = 0,
            recentTrackMatchRate = 0.0,
            recentTrackMissRate = 0.0,
            recentTrackDropRate = 0.0,
            lastDetections = 0,
            lastTrackMatches = 0,
            lastNewTracks = 0,
            lastDroppedTracks = 0,
            trackingHealthStatus = "camera-off",
            trackingHealthMessage = "Camera service stopped",
            analysisFps = 0.0,
            inferenceFps = 0.0,
            inferenceInFlight = false,
            lastInferenceStartedAtMs = 0,
            inferenceBusyMs = 0,
            overlayStaleMs = 0,
            previewCountingEnabled = false,
            previewCountingDecisionStats = CountingDecisionStats(),
            officialCountingDecisionStats = CountingDecisionStats(),
            stableRuntimeMs = 0,
            wakeLockHeld = false,
            wifiLockHeld = false,
            lastUpdatedAtMs = System.currentTimeMillis(),
        )
    }

    /**
     * The threshold is shared with callers, so a service can publish more often than this interval
     * and avoid being reported as stopped.
     */
    companion object {
        /**
         * 15 000 ms: a running service must refresh lastUpdatedAtMs at least this often through
         * write or markStatusPublishFailed, or the next read() will write the stopped state.
         */
        const val SERVICE_HEARTBEAT_STALE_MS = 15_000L
    }
}
