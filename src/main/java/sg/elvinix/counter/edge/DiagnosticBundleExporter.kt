/*
 * Builds one JSON diagnostic file for the device. export first records a diagnostic event for
 * itself, then reads stored settings, the runtime status and the local event store. It turns each
 * into a JSON section through the private helpers and writes the document pretty-printed to a
 * timestamped file whose path it returns. For AI detection, official counting and AI profile, the
 * runtime and commissioning sections use status values only while the service is running and fall
 * back to stored settings otherwise. No state is kept between exports apart from the application
 * context.
 */
package sg.elvinix.counter.edge

import android.content.Context
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class DiagnosticBundleExporter(
    context: Context,
) {
    /**
     * The application context is kept rather than the caller's, so holding the exporter does not
     * keep an activity or service alive.
     */
    private val appContext = context.applicationContext

    /**
     * Both limits go straight to the store's recent-event queries. The returned file has already
     * been written in full, and any I/O or JSON failure propagates to the caller.
     */
    fun export(
        recentCountLimit: Int = DEFAULT_COUNT_LIMIT,
        recentDiagnosticLimit: Int = DEFAULT_DIAGNOSTIC_LIMIT,
    ): File {
        // Fresh store, settings and status readers are created on every call, so each export
        // reflects what they report at that moment.
        val store = LocalEventStore(appContext)
        val settings = DeviceSettings(appContext)
        val runtime = RuntimeStatusStore(appContext).read()
        // One timestamp serves the logged event, the payload and the file name, so all three
        // agree.
        val generatedAt = Instant.now().toString()
        // The export event is written before recentDiagnostics is read below, so it can appear in
        // this same bundle's diagnostic list.
        store.insertDiagnostic(
            severity = "info",
            source = "diagnostics",
            message = "Diagnostic bundle exported",
            details = JSONObject().put("generatedAt", generatedAt),
        )

        // Uses the app's external files directory and falls back to the internal filesDir when
        // that returns null. mkdirs does nothing if the folder already exists; if it fails, the
        // later write throws.
        val outputDir =
            File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "diagnostics")
                .apply { mkdirs() }
        // A generatedAt ending in T10:15:30.123Z gives a name ending in T101530123Z. Two exports
        // with the same timestamp would target the same file, and the later write replaces the
        // earlier one.
        val outputFile = File(outputDir, "acme-diagnostics-${fileSafeTimestamp(generatedAt)}.json")
        // Store stats are always requested with a fixed 90-day retention, independent of the two
        // limits passed in.
        val payload =
            JSONObject()
                .put("generatedAt", generatedAt)
                .put("app", appJson())
                .put("settings", settingsJson(settings))
                .put("runtime", runtimeJson(runtime, settings))
                .put("commissioningReport", commissioningReportJson(runtime, settings))
                .put("store", storeJson(store.stats(retentionDays = 90)))
                .put("recentCountEvents", countEventsJson(store.recentEvents(recentCountLimit)))
                .put("recentDiagnostics", diagnosticEventsJson(store.recentDiagnostics(recentDiagnosticLimit)))

        // toString(2) indents nested values by two spaces. writeText replaces any existing content
        // of the file and encodes it as UTF-8.
        outputFile.writeText(payload.toString(2), Charsets.UTF_8)
        return outputFile
    }

    /**
     * Version values come from the build configuration, so they describe the installed build
     * rather than anything read at runtime.
     */
    private fun appJson(): JSONObject =
        JSONObject()
            .put("packageName", appContext.packageName)
            .put("versionName", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)

    /**
     * Reports only what is persisted, whether or not the service is running. Missing credentials
     * turn the three identifiers into empty strings and both token flags into false.
     */
    private fun settingsJson(settings: DeviceSettings): JSONObject {
        val credentials = settings.credentials()
        val countingLine = settings.countingLine()
        val tuning = settings.visionTuning()
        val aiProfile = settings.aiProfile()
        val detectionZone = settings.detectionZone()
        val previewTrial = settings.previewTrialValidation()
        // If a value such as completedAt or validatedAt is null, org.json's put removes the key
        // instead of writing null, so a reader must treat a missing key as unset.
        val emptySceneValidation = settings.emptySceneValidation()
        // The token text itself is not written. tokenConfigured only says it is non-blank, while
        // tokenUsable also applies DeviceTokenPolicy, so a token of "password" shows configured
        // true and usable false.
        return JSONObject()
            .put("serverUrl", credentials?.serverUrl.orEmpty())
            .put("deviceId", credentials?.deviceId.orEmpty())
            .put("eventId", credentials?.eventId.orEmpty())
            .put("tokenConfigured", credentials?.token?.isNotBlank() == true)
            .put("tokenUsable", credentials?.token?.let(DeviceTokenPolicy::isUsable) == true)
            .put("officialCountingEnabled", settings.officialCountingEnabled())
            .put("aiDetectionEnabled", settings.aiDetectionEnabled())
            .put("commissioningResetAt", settings.commissioningResetAt())
            .put("previewTrialValidated", previewTrial.validated)
            .put("previewTrialValidatedAt", previewTrial.completedAt)
            .put("previewTrialInObserved", previewTrial.inObserved)
            .put("previewTrialOutObserved", previewTrial.outObserved)
            .put("previewTrialLastObservedAt", previewTrial.lastObservedAt)
            .put("emptySceneValidated", emptySceneValidation.validated)
            .put("emptySceneValidatedAt", emptySceneValidation.validatedAt)
            .put("emptySceneDetectionRate", emptySceneValidation.detectionRate)
            .put("emptySceneDetectedFrameRate", emptySceneValidation.detectedFrameRate)
            .put("emptySceneRecentInferenceFrames", emptySceneValidation.recentInferenceFrames)
            .put("emptySceneRecentDetectionCount", emptySceneValidation.recentDetectionCount)
            .put("emptySceneActiveTracks", emptySceneValidation.activeTracks)
            .put("emptySceneStableTracks", emptySceneValidation.stableTracks)
            .put("aiProfile", aiProfile.id)
            .put(
                "visionTuning",
                JSONObject()
                    .put("detectionScoreThreshold", tuning.detectionThreshold(aiProfile))
                    .put("trackStartConfidence", tuning.trackStartConfidence)
                    .put("trackContinueConfidence", tuning.trackContinueConfidence)
                    .put("maxTrackMisses", tuning.maxTrackMisses),
            )
            .put(
                "countingLine",
                JSONObject()
                    .put("startX", countingLine.startX)
                    .put("startY", countingLine.startY)
                    .put("endX", countingLine.endX)
                    .put("endY", countingLine.endY)
                    .put("inDirectionX", countingLine.inDirectionX)
                    .put("inDirectionY", countingLine.inDirectionY),
            )
            .put(
                "detectionZone",
                JSONObject()
                    .put("left", detectionZone.left)
                    .put("top", detectionZone.top)
                    .put("right", detectionZone.right)
                    .put("bottom", detectionZone.bottom),
            )
    }

    /**
     * Copies the runtime status field by field. Only three values depend on whether the service is
     * running, and the two decision-stat blocks go through countingDecisionJson.
     */
    private fun runtimeJson(
        status: RuntimeStatus,
        settings: DeviceSettings,
    ): JSONObject {
        // While serviceRunning is false, stored settings are reported instead of the status copy.
        // For example, with the service stopped, status aiDetectionEnabled true and settings
        // false, the export shows false.
        val useRuntimeValues = status.serviceRunning
        return JSONObject()
            .put("serviceRunning", status.serviceRunning)
            .put("cameraBound", status.cameraBound)
            .put("countingArmed", status.countingArmed)
            .put("countingCalibrationValid", status.countingCalibrationValid)
            .put("countingCalibrationMessage", status.countingCalibrationMessage)
            .put("emptySceneValidated", status.emptySceneValidated)
            .put("emptySceneValidatedAt", status.emptySceneValidatedAt)
            .put("aiDetectionEnabled", if (useRuntimeValues) status.aiDetectionEnabled else settings.aiDetectionEnabled())
            .put("officialCountingEnabled", if (useRuntimeValues) status.officialCountingEnabled else settings.officialCountingEnabled())
            .put("aiProfile", if (useRuntimeValues) status.aiProfile else settings.aiProfile().id)
            .put("detectorName", status.detectorName)
            .put("detectorError", status.detectorError)
            .put("frameWidth", status.frameWidth)
            .put("frameHeight", status.frameHeight)
            .put("analysisFps", status.analysisFps)
            .put("inferenceFps", status.inferenceFps)
            .put("inferenceInFlight", status.inferenceInFlight)
            .put("inferenceBusyMs", status.inferenceBusyMs)
            .put("lastInferenceLatencyMs", status.lastInferenceLatencyMs)
            .put("overlayStaleMs", status.overlayStaleMs)
            .put("pipelineRestartReason", status.pipelineRestartReason)
            .put("pipelineRestartedAtMs", status.pipelineRestartedAtMs)
            .put("framesSeen", status.framesSeen)
            .put("framesAnalyzed", status.framesAnalyzed)
            .put("detectionsSeen", status.detectionsSeen)
            .put("detectionsRejectedByZone", status.detectionsRejectedByZone)
            .put("recentInferenceFrames", status.recentInferenceFrames)
            .put("recentDetectedFrames", status.recentDetectedFrames)
            .put("recentDetectionCount", status.recentDetectionCount)
            .put("recentDetectionAvgConfidence", status.recentDetectionAvgConfidence)
            .put("recentDetectionMinConfidence", status.recentDetectionMinConfidence)
            .put("recentDetectionMaxConfidence", status.recentDetectionMaxConfidence)
            .put("emptyGateStatsAvailable", status.emptyGateStatsAvailable)
            .put("emptyGateBoxCount", status.emptyGateBoxCount)
            .put("emptyGateTrackCount", status.emptyGateTrackCount)
            .put("emptyGateStableTrackCount", status.emptyGateStableTrackCount)
            .put("emptyGateOverlayAgeMs", status.emptyGateOverlayAgeMs)
            .put("activeTracks", status.activeTracks)
            .put("stableTracks", status.stableTracks)
            .put("projectedTracks", status.projectedTracks)
            .put("totalTracksStarted", status.totalTracksStarted)
            .put("totalTrackMatches", status.totalTrackMatches)
            .put("totalTrackMisses", status.totalTrackMisses)
            .put("totalTracksDropped", status.totalTracksDropped)
            .put("totalDuplicateStartsSuppressed", status.totalDuplicateStartsSuppressed)
            .put("recentTrackingFrames", status.recentTrackingFrames)
            .put("recentDetections", status.recentDetections)
            .put("recentTrackMatches", status.recentTrackMatches)
            .put("recentNewTracks", status.recentNewTracks)
            .put("recentTrackMisses", status.recentTrackMisses)
            .put("recentTracksDropped", status.recentTracksDropped)
            .put("recentDuplicateStartsSuppressed", status.recentDuplicateStartsSuppressed)
            .put("recentTrackMatchRate", status.recentTrackMatchRate)
            .put("recentTrackMissRate", status.recentTrackMissRate)
            .put("recentTrackDropRate", status.recentTrackDropRate)
            .put("lastDetections", status.lastDetections)
            .put("lastTrackMatches", status.lastTrackMatches)
            .put("lastNewTracks", status.lastNewTracks)
            .put("lastDroppedTracks", status.lastDroppedTracks)
            .put("trackingHealthStatus", status.trackingHealthStatus)
            .put("trackingHealthMessage", status.trackingHealthMessage)
            .put("inCount", status.inCount)
            .put("outCount", status.outCount)
            .put("occupancy", status.occupancy)
            .put("previewInCount", status.previewInCount)
            .put("previewOutCount", status.previewOutCount)
            .put("previewOccupancy", status.previewOccupancy)
            .put("previewEventCount", status.previewEventCount)
            .put("previewLastEventDirection", status.previewLastEventDirection)
            .put("previewLastEventTrackId", status.previewLastEventTrackId)
            .put("previewLastEventAt", status.previewLastEventAt)
            .put("previewCountingEnabled", status.previewCountingEnabled)
            .put("previewTrialValidated", status.previewTrialValidated)
            .put("previewTrialValidatedAt", status.previewTrialValidatedAt)
            .put("previewTrialInObserved", status.previewTrialInObserved)
            .put("previewTrialOutObserved", status.previewTrialOutObserved)
            .put("previewTrialLastObservedAt", status.previewTrialLastObservedAt)
            .put("previewCountingDecisionStats", countingDecisionJson(status.previewCountingDecisionStats))
            .put("officialCountingDecisionStats", countingDecisionJson(status.officialCountingDecisionStats))
            .put("pendingUploads", status.pendingUploads)
            .put("diagnosticEvents", status.diagnosticEvents)
            .put("batteryPercent", status.batteryPercent)
            .put("batteryTemperatureC", status.batteryTemperatureC)
            .put("charging", status.charging)
            .put("appUptimeMs", status.appUptimeMs)
            .put("stableRuntimeMs", status.stableRuntimeMs)
            .put("storageFreeMb", status.storageFreeMb)
            .put("storageTotalMb", status.storageTotalMb)
            .put("lastSyncOk", status.lastSyncOk)
            .put("lastError", status.lastError)
    }

    /**
     * Serves both the preview and the official decision stats, so both blocks always carry the
     * same set of keys.
     */
    private fun countingDecisionJson(stats: CountingDecisionStats): JSONObject =
        JSONObject()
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

    /**
     * Runs the go-live evaluation on the same mix of values that runtimeJson reports, so the two
     * sections agree on AI detection and official counting.
     */
    private fun commissioningReportJson(
        status: RuntimeStatus,
        settings: DeviceSettings,
    ): JSONObject {
        val credentials = settings.credentials()
        // Same switch as in runtimeJson: status values while the service is running and stored
        // settings otherwise. The reset flag, empty-scene flag and counting line always come from
        // settings.
        val useRuntimeValues = status.serviceRunning
        val report =
            CommissioningReportPolicy.evaluate(
                status = status,
                tokenUsable = credentials?.token?.let(DeviceTokenPolicy::isUsable) == true,
                aiDetectionEnabled = if (useRuntimeValues) status.aiDetectionEnabled else settings.aiDetectionEnabled(),
                officialCountingEnabled = if (useRuntimeValues) status.officialCountingEnabled else settings.officialCountingEnabled(),
                commissioningResetDone = settings.isCommissioningResetDone(),
                emptySceneValidated = settings.isEmptySceneValidated(),
                countingLine = settings.countingLine(),
            )
        // Only the title, next action, go-live flag and checks are copied. Each check keeps its
        // label, value and ok flag, in the order the report lists them.
        return JSONObject()
            .put("title", report.title)
            .put("nextAction", report.nextAction)
            .put("canRequestGoLive", report.canRequestGoLive)
            .put(
                "checks",
                JSONArray().apply {
                    report.checks.forEach { check ->
                        put(
                            JSONObject()
                                .put("label", check.label)
                                .put("value", check.value)
                                .put("ok", check.ok),
                        )
                    }
                },
            )
    }

    /**
     * Copies the store stats as returned, so retentionDays echoes whatever stats reports for the
     * 90 passed by export.
     */
    private fun storeJson(stats: LocalStoreStats): JSONObject =
        JSONObject()
            .put("totalEvents", stats.totalEvents)
            .put("pendingEvents", stats.pendingEvents)
            .put("uploadedEvents", stats.uploadedEvents)
            .put("diagnosticEvents", stats.diagnosticEvents)
            .put("oldestPendingAt", stats.oldestPendingAt)
            .put("newestPendingAt", stats.newestPendingAt)
            .put("databaseSizeBytes", stats.databaseSizeBytes)
            .put("retentionDays", stats.retentionDays)
            .put("lastPrunedUploadedRows", stats.lastPrunedUploadedRows)

    /**
     * Keeps the events in the order recentEvents returned them and adds no fields of its own.
     */
    private fun countEventsJson(events: List<RecentCountEvent>): JSONArray =
        JSONArray().apply {
            events.forEach { event ->
                put(
                    JSONObject()
                        .put("eventId", event.eventId)
                        .put("direction", event.direction)
                        .put("occurredAt", event.occurredAt)
                        .put("trackId", event.trackId)
                        .put("confidence", event.confidence)
                        .put("modelVersion", event.modelVersion)
                        .put("uploadedAt", event.uploadedAt),
                )
            }
        }

    /**
     * details is stored as text and parsed back into an object here. Any parse failure, including
     * text that is not a JSON object, yields an empty object, so one bad row cannot abort the
     * export.
     */
    private fun diagnosticEventsJson(events: List<RecentDiagnosticEvent>): JSONArray =
        JSONArray().apply {
            events.forEach { event ->
                put(
                    JSONObject()
                        .put("occurredAt", event.occurredAt)
                        .put("severity", event.severity)
                        .put("source", event.source)
                        .put("message", event.message)
                        .put("details", runCatching { JSONObject(event.details) }.getOrDefault(JSONObject())),
                )
            }
        }

    /**
     * Removes the colons and the dot from an ISO-8601 instant string, so T10:15:30.123Z becomes
     * T101530123Z, while hyphens and letters stay.
     */
    private fun fileSafeTimestamp(timestamp: String): String =
        timestamp
            .replace(":", "")
            .replace(".", "")

    /**
     * These are the default sizes for the two recent-event lists when export is called without
     * arguments.
     */
    companion object {
        private const val DEFAULT_COUNT_LIMIT = 50
        private const val DEFAULT_DIAGNOSTIC_LIMIT = 250
    }
}
