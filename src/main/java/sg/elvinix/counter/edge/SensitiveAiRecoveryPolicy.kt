/*
 * Decides whether Sensitive AI tuning should be applied. It requires a running service with the
 * camera bound and preview counting on, no official or armed counting, AI detection on, a profile
 * other than Fast, and sensitive tuning not already active. Only then does it return true, and
 * only if FixedCameraPrimaryActionPolicy's primary action is ApplySensitiveAi.
 */
package sg.elvinix.counter.edge

object SensitiveAiRecoveryPolicy {
    private const val TUNING_EPSILON = 0.001f

    fun shouldApply(status: RuntimeStatus): Boolean {
        // Each guard returns false early, so FixedCameraPrimaryActionPolicy is evaluated only for
        // eligible preview sessions.
        if (!status.serviceRunning || !status.cameraBound || !status.previewCountingEnabled) return false
        if (status.officialCountingEnabled || status.countingArmed) return false
        if (!status.aiDetectionEnabled) return false
        if (status.aiProfile == AiPerformanceProfile.FAST.id) return false
        if (isSensitiveTuningActive(status)) return false

        val action = FixedCameraPrimaryActionPolicy.evaluate(status, false)
        return action.kind == FixedCameraPrimaryActionKind.ApplySensitiveAi
    }

    /**
     * Counts as active only under the Accurate profile. Thresholds must be at or below the
     * sensitive constants plus the epsilon, and the miss allowance at or above the sensitive
     * minimum.
     */
    private fun isSensitiveTuningActive(status: RuntimeStatus): Boolean =
        status.aiProfile == AiPerformanceProfile.ACCURATE.id &&
            status.detectionScoreThreshold <= VisionTuning.SENSITIVE_DETECTION_THRESHOLD + TUNING_EPSILON &&
            status.trackStartConfidence <= VisionTuning.SENSITIVE_TRACK_START_CONFIDENCE + TUNING_EPSILON &&
            status.trackContinueConfidence <= VisionTuning.SENSITIVE_TRACK_CONTINUE_CONFIDENCE + TUNING_EPSILON &&
            status.maxTrackMisses >= VisionTuning.SENSITIVE_MAX_TRACK_MISSES
}
