/*
 * Turns a RuntimeStatus into a one-card operator summary with a title, a guidance message, a
 * metric line and a FieldTrackingGuidanceState. evaluate is a chain of early returns in priority
 * order: preview not running, AI off, detector error, duplicate-start risk, empty-gate validation,
 * then the health status from TrackingHealthPolicy, then its own rate and track-count checks. The
 * metric line is built once and attached to every result, whichever branch returns. The
 * sensitive-AI helper decides whether the advice says to turn Sensitive AI on or to fix the scene
 * instead.
 */
package sg.elvinix.counter.edge

object TrackingQualitySummaryPolicy {
    /**
     * This tolerance is added to each sensitive threshold, so a setting equal to the preset still
     * passes despite float rounding.
     */
    private const val TUNING_EPSILON = 0.001f
    /**
     * These limits are separate from TrackingHealthPolicy's own: the drop warning here fires at
     * 0.35 inclusive, while the health policy's choppy status needs a rate above 0.50.
     */
    private const val HIGH_RECENT_MISS_RATE = 0.45
    private const val HIGH_RECENT_DROP_RATE = 0.35
    /**
     * The miss-rate warning needs at least 8 recent detections, so a few misses on very few boxes
     * do not trigger it.
     */
    private const val MIN_RECENT_DETECTIONS_FOR_RATE_WARNING = 8
    private const val DUPLICATE_RISK_THRESHOLD = 3

    fun evaluate(status: RuntimeStatus): TrackingQualitySummary {
        val metricText = metricText(status)
        // Preview not running or camera unbound outranks every other check, including AI off.
        if (!status.serviceRunning || !status.cameraBound) {
            return TrackingQualitySummary(
                title = "Tracking quality",
                message = "Start Preview to measure live IDs.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Wait
            )
        }
        if (!status.aiDetectionEnabled) {
            return TrackingQualitySummary(
                title = "AI off",
                message = "Enable AI detection before commissioning.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Blocked
            )
        }
        // Catches errors reported either directly or through the health status. The message falls
        // back from detectorError to the health message and then to a fixed prompt.
        if (status.detectorError.isNotBlank() || status.trackingHealthStatus == TrackingHealthPolicy.STATUS_DETECTOR_ERROR) {
            return TrackingQualitySummary(
                title = "AI error",
                message = status.detectorError.ifBlank { status.trackingHealthMessage.ifBlank { "Restart Preview." } },
                metricText = metricText,
                state = FieldTrackingGuidanceState.Blocked
            )
        }
        // Example: 3 suppressed duplicate starts meets the threshold and returns Check before the
        // empty-gate and health checks run.
        if (status.recentDuplicateStartsSuppressed >= DUPLICATE_RISK_THRESHOLD) {
            return TrackingQualitySummary(
                title = "ID split risk",
                message = "${status.recentDuplicateStartsSuppressed} duplicate starts suppressed; improve lighting or isolate one walking path.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Check
            )
        }
        // Until the empty scene is validated, every later tracking check is skipped. The title,
        // message and state each test the same conditions in the same order (gate activity, active
        // tracks, clear gate, default), so changing one chain without the other two would pair
        // them wrongly.
        if (!status.emptySceneValidated) {
            val message = when {
                status.emptyGateStatsAvailable && (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0) -> "Clear the yellow gate, then rerun Empty Gate QA before tuning tracking."
                status.activeTracks > 0 -> "Tracks are appearing. Run Empty Gate QA before using them for the walk test."
                status.emptyGateStatsAvailable && status.emptyGateBoxCount == 0 && status.emptyGateTrackCount == 0 -> "The count gate is clear. Tap Empty Gate QA next."
                else -> "Validate the empty gate before judging tracking quality."
            }
            return TrackingQualitySummary(
                title = if (status.emptyGateStatsAvailable && (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0)) "Gate has activity" else if (status.activeTracks > 0) "IDs visible" else if (status.emptyGateStatsAvailable && status.emptyGateBoxCount == 0 && status.emptyGateTrackCount == 0) "Gate ready for QA" else "Run Empty Gate QA",
                message = message,
                metricText = metricText,
                state = when {
                    status.emptyGateStatsAvailable && (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0) -> FieldTrackingGuidanceState.Check
                    status.activeTracks > 0 -> FieldTrackingGuidanceState.Check
                    status.emptyGateStatsAvailable && status.emptyGateBoxCount == 0 && status.emptyGateTrackCount == 0 -> FieldTrackingGuidanceState.Good
                    else -> FieldTrackingGuidanceState.Wait
                }
            )
        }
        // From here on, choppy, intermittent and idle from TrackingHealthPolicy are handled before
        // the local checks on rates and counts.
        if (status.trackingHealthStatus == TrackingHealthPolicy.STATUS_CHOPPY) {
            return TrackingQualitySummary(
                title = "Tracking choppy",
                message = "IDs are dropping too often; reduce blur and glare before production.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Blocked
            )
        }
        if (status.trackingHealthStatus == TrackingHealthPolicy.STATUS_INTERMITTENT) {
            return TrackingQualitySummary(
                title = if (status.sensitiveAiActive()) "Improve lighting" else "Use Sensitive AI",
                message = if (status.sensitiveAiActive()) "Sensitive AI is active; reduce glare, motion blur, or occlusion." else "Tap Sensitive AI; it helps missed detections hold the same ID.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Check
            )
        }
        // Idle from the health policy is reported as a clear gate in the Good state.
        if (status.trackingHealthStatus == TrackingHealthPolicy.STATUS_IDLE) {
            return TrackingQualitySummary(
                title = "Gate clear",
                message = "No active IDs now; ready for a one-person IN/OUT walk test.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Good
            )
        }
        // This local check fires on a drop rate of 0.35 or more while tracks are active, even when
        // the health policy did not report choppy, for example at 0.40.
        if (status.activeTracks > 0 && status.recentTrackDropRate >= HIGH_RECENT_DROP_RATE) {
            return TrackingQualitySummary(
                title = "Tracking choppy",
                message = "IDs are dropping between frames; reduce blur/glare and avoid edge crossings.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Blocked
            )
        }
        // Example: 10 recent detections with a miss rate of 0.5 fire this check; 6 detections do
        // not, whatever the rate.
        if (status.recentDetectionCount >= MIN_RECENT_DETECTIONS_FOR_RATE_WARNING && status.recentTrackMissRate >= HIGH_RECENT_MISS_RATE) {
            return TrackingQualitySummary(
                title = if (status.sensitiveAiActive()) "Improve lighting" else "Use Sensitive AI",
                message = if (status.sensitiveAiActive()) "Sensitive AI is active; reduce glare, motion blur, or occlusion." else "Tap Sensitive AI; it helps missed detections hold the same ID.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Check
            )
        }
        // The stable count is taken as at least 1, so 2 projected against 1 stable fires, 1
        // projected with 0 stable fires, and 1 projected against 3 stable does not.
        if (status.projectedTracks > 0 && status.projectedTracks >= status.stableTracks.coerceAtLeast(1)) {
            return TrackingQualitySummary(
                title = if (status.sensitiveAiActive()) "Slow walk test" else "Use Sensitive AI",
                message = if (status.sensitiveAiActive()) "Sensitive AI is active; slow the pass and keep one person unobstructed." else "Projected IDs are high; tap Sensitive AI, then retest one person.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Check
            )
        }
        // Active tracks with none stable get Wait rather than a warning.
        if (status.activeTracks > 0 && status.stableTracks <= 0) {
            return TrackingQualitySummary(
                title = "IDs stabilizing",
                message = "Keep the person visible before crossing the yellow gate.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Wait
            )
        }
        // Recent detections with no active track are flagged as Check.
        if (status.activeTracks <= 0 && status.recentDetectionCount > 0) {
            return TrackingQualitySummary(
                title = "No stable IDs",
                message = "People are detected but not tracking; lower track start confidence or use Sensitive AI.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Check
            )
        }
        if (status.stableTracks > 0) {
            return TrackingQualitySummary(
                title = "Countable IDs visible",
                message = "Stable IDs are available for the IN/OUT walk test.",
                metricText = metricText,
                state = FieldTrackingGuidanceState.Good
            )
        }
        // This is reached only with no active tracks, no stable tracks and no recent detections.
        return TrackingQualitySummary(
            title = "Waiting for IDs",
            message = "Ask one person to walk through the cyan zone.",
            metricText = metricText,
            state = FieldTrackingGuidanceState.Wait
        )
    }

    /**
     * Compact diagnostics attached to every summary, for example "stable 1/2, projected 0, dup 0,
     * miss 25%, drop 10%".
     */
    private fun metricText(status: RuntimeStatus): String =
        "stable ${status.stableTracks}/${status.activeTracks}, projected ${status.projectedTracks}, dup ${status.recentDuplicateStartsSuppressed}, miss ${percent(status.recentTrackMissRate)}, drop ${percent(status.recentTrackDropRate)}"

    /**
     * Clamps to 0..1 and truncates, so 0.456 shows 45% and 1.2 shows 100%.
     */
    private fun percent(rate: Double): String = "${(rate.coerceIn(0.0, 1.0) * 100).toInt()}%"

    // Sensitive tuning thresholds, each with a small tolerance.
    private fun RuntimeStatus.sensitiveAiActive(): Boolean = aiProfile == AiPerformanceProfile.ACCURATE.id &&
        detectionScoreThreshold <= VisionTuning.SENSITIVE_DETECTION_THRESHOLD + TUNING_EPSILON &&
        trackStartConfidence <= VisionTuning.SENSITIVE_TRACK_START_CONFIDENCE + TUNING_EPSILON &&
        trackContinueConfidence <= VisionTuning.SENSITIVE_TRACK_CONTINUE_CONFIDENCE + TUNING_EPSILON &&
        maxTrackMisses >= VisionTuning.SENSITIVE_MAX_TRACK_MISSES
}
