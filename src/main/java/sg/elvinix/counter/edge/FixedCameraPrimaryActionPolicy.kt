/*
 * Picks the single primary action for fixed-camera setup from a RuntimeStatus and whether
 * calibration has unsaved changes. Rules are checked in order and the first true one returns. The
 * order is: unsaved calibration; empty-gate stats showing boxes or tracks (Strict AI unless strict
 * is already active, otherwise Recheck Gate); a clean gate awaiting QA; a validated preview trial;
 * a need for Sensitive AI; an unvalidated scene; and finally Restart Walk Test. Profile checks
 * compare status values with VisionTuning constants, allowing a small epsilon so float rounding
 * does not hide an applied profile.
 */
package sg.elvinix.counter.edge

object FixedCameraPrimaryActionPolicy {
    /**
     * A 0.001 tolerance for float threshold comparisons. For example, a stored threshold 0.0005
     * past the constant still counts as matching.
     */
    private const val TUNING_EPSILON = 0.001f
    /**
     * A miss-rate warning needs at least 8 recent detections, so a few misses out of a handful of
     * detections do not trigger it.
     */
    private const val MIN_RECENT_DETECTIONS_FOR_RATE_WARNING = 8
    private const val HIGH_RECENT_MISS_RATE = 0.45
    /**
     * Health statuses that by themselves call for Sensitive AI.
     */
    private val SENSITIVE_TRACKING_STATUSES = setOf(
        "no-detections",
        "no-tracks",
        "unstable",
        "intermittent",
    )

    fun evaluate(
        status: RuntimeStatus,
        calibrationHasChanges: Boolean,
    ): FixedCameraPrimaryAction {
        // Unsaved calibration outranks every other action.
        if (calibrationHasChanges) {
            return FixedCameraPrimaryAction("Save Calibration", FixedCameraPrimaryActionKind.SaveCalibration)
        }
        if (
            status.emptyGateStatsAvailable &&
            (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0) &&
            !strictAiActive(status)
        ) {
            return FixedCameraPrimaryAction("Strict AI", FixedCameraPrimaryActionKind.ApplyStrictAi)
        }
        // Reached only when strict AI is already active, so rerunning the empty-gate QA is offered
        // instead.
        if (
            status.emptyGateStatsAvailable &&
            (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0)
        ) {
            return FixedCameraPrimaryAction("Recheck Gate", FixedCameraPrimaryActionKind.RunEmptyGateQa)
        }
        // Placed before the trial check, so a pending clean empty-gate QA outranks Final QA.
        if (emptyGateQaReady(status)) {
            return FixedCameraPrimaryAction("Empty Gate QA", FixedCameraPrimaryActionKind.RunEmptyGateQa)
        }
        if (status.previewTrialValidated) {
            return FixedCameraPrimaryAction("Final QA", FixedCameraPrimaryActionKind.RunFinalQa)
        }
        if (needsSensitiveAi(status)) {
            return FixedCameraPrimaryAction("Use Sensitive AI", FixedCameraPrimaryActionKind.ApplySensitiveAi)
        }
        if (!status.emptySceneValidated) {
            return FixedCameraPrimaryAction("Empty Gate QA", FixedCameraPrimaryActionKind.RunEmptyGateQa)
        }
        return FixedCameraPrimaryAction("Restart Walk Test", FixedCameraPrimaryActionKind.ResetWalkTest)
    }

    private fun needsSensitiveAi(status: RuntimeStatus): Boolean {
        // No suggestion is made while the service or camera is off or AI detection is disabled.
        if (!status.serviceRunning || !status.cameraBound || !status.aiDetectionEnabled) return false
        if (sensitiveAiActive(status)) return false
        if (emptyGateQaReady(status)) return false
        // An idle gate is normal and never triggers the suggestion, even with stale miss rates.
        if (status.trackingHealthStatus == "idle") return false
        if (status.trackingHealthStatus in SENSITIVE_TRACKING_STATUSES) return true
        if (
            status.activeTracks > 0 &&
            status.recentDetectionCount >= MIN_RECENT_DETECTIONS_FOR_RATE_WARNING &&
            status.recentTrackMissRate >= HIGH_RECENT_MISS_RATE
        ) return true
        // Triggers when projected tracks are at least as many as stable ones, with stable counted
        // as at least 1. For example, 2 projected and 3 stable gives false, while 1 projected and
        // 0 stable gives true.
        if (
            status.projectedTracks > 0 &&
            status.projectedTracks >= status.stableTracks.coerceAtLeast(1)
        ) return true
        // Detections are arriving, but no active tracks are forming.
        return status.activeTracks <= 0 && status.recentDetectionCount > 0
    }

    private fun emptyGateQaReady(status: RuntimeStatus): Boolean =
        !status.emptySceneValidated &&
            status.emptyGateStatsAvailable &&
            status.emptyGateBoxCount == 0 &&
            status.emptyGateTrackCount == 0

    // Thresholds include the tuning epsilon.
    private fun sensitiveAiActive(status: RuntimeStatus): Boolean =
        status.aiProfile == AiPerformanceProfile.ACCURATE.id &&
            status.detectionScoreThreshold <= VisionTuning.SENSITIVE_DETECTION_THRESHOLD + TUNING_EPSILON &&
            status.trackStartConfidence <= VisionTuning.SENSITIVE_TRACK_START_CONFIDENCE + TUNING_EPSILON &&
            status.trackContinueConfidence <= VisionTuning.SENSITIVE_TRACK_CONTINUE_CONFIDENCE + TUNING_EPSILON &&
            status.maxTrackMisses >= VisionTuning.SENSITIVE_MAX_TRACK_MISSES

    /**
     * Mirrors the sensitive check in reverse: thresholds at or above the strict values minus
     * epsilon, and misses at or below the limit. Unlike the sensitive check, the AI profile id is
     * not checked.
     */
    private fun strictAiActive(status: RuntimeStatus): Boolean =
        status.detectionScoreThreshold >= VisionTuning.STRICT_DETECTION_THRESHOLD - TUNING_EPSILON &&
            status.trackStartConfidence >= VisionTuning.STRICT_TRACK_START_CONFIDENCE - TUNING_EPSILON &&
            status.trackContinueConfidence >= VisionTuning.STRICT_TRACK_CONTINUE_CONFIDENCE - TUNING_EPSILON &&
            status.maxTrackMisses <= VisionTuning.STRICT_MAX_TRACK_MISSES
}
