/*
 * Turns a runtime status snapshot into one recovery guidance item by checking conditions in a
 * fixed order. The order is: preview running, fresh gate statistics, an empty gate, then whether
 * the strict tuning is in effect. The first check that fails or matches returns. So a stopped
 * preview is reported before stale telemetry, and an empty gate is reported before the strict
 * settings are looked at.
 */
package sg.elvinix.counter.edge

internal object StrictAiRecoveryGuidancePolicy {
    private const val TUNING_EPSILON = 0.001f

    fun evaluate(status: RuntimeStatus): StrictAiRecoveryGuidance {
        if (!status.serviceRunning || !status.previewCountingEnabled) {
            return guidance(
                title = "Preview stopped",
                message = "start preview",
                state = StrictAiRecoveryGuidanceState.Idle
            )
        }

        if (!status.emptyGateStatsAvailable || !GateTelemetryFreshnessPolicy.isFresh(status)) {
            return guidance(
                title = "Gate updating",
                message = "wait for overlay",
                state = StrictAiRecoveryGuidanceState.Waiting
            )
        }

        // Only both counts at zero count as clear; a single box or track falls through to the
        // strict check.
        if (status.emptyGateBoxCount == 0 && status.emptyGateTrackCount == 0) {
            return guidance(
                title = "Gate clear",
                message = emptyGateQaMessage(status),
                state = StrictAiRecoveryGuidanceState.Idle
            )
        }

        // Reached only with a running preview, fresh stats and something seen on the gate.
        if (!strictAiActive(status)) {
            return guidance(
                title = "False detections",
                message = "tap Strict AI, wait reload, rerun QA",
                state = StrictAiRecoveryGuidanceState.Action
            )
        }

        // Strict tuning is already applied, so only calibrating the line or zone is left to
        // suggest.
        return guidance(
            title = "Strict AI active",
            message = "gate still busy; Calibrate line or zone",
            state = StrictAiRecoveryGuidanceState.Blocked
        )
    }

    /**
     * A validated empty scene wins even when strict tuning is active; otherwise the prompt depends
     * on whether strict tuning is on.
     */
    private fun emptyGateQaMessage(status: RuntimeStatus): String {
        return when {
            status.emptySceneValidated -> "continue walk test"
            strictAiActive(status) -> "rerun Empty Gate QA after Strict AI"
            else -> "run Empty Gate QA"
        }
    }

    // Strict AI tuning thresholds, each with a small tolerance below the target value.
    internal fun strictAiActive(status: RuntimeStatus): Boolean {
        // All four conditions must hold; the miss count is an integer bound, where fewer misses
        // counts as stricter, and needs no tolerance.
        return status.detectionScoreThreshold >= VisionTuning.STRICT_DETECTION_THRESHOLD - TUNING_EPSILON &&
            status.trackStartConfidence >= VisionTuning.STRICT_TRACK_START_CONFIDENCE - TUNING_EPSILON &&
            status.trackContinueConfidence >= VisionTuning.STRICT_TRACK_CONTINUE_CONFIDENCE - TUNING_EPSILON &&
            status.maxTrackMisses <= VisionTuning.STRICT_MAX_TRACK_MISSES
    }

    private fun guidance(
        title: String,
        message: String,
        state: StrictAiRecoveryGuidanceState
    ): StrictAiRecoveryGuidance {
        return StrictAiRecoveryGuidance(
            title = title,
            message = message,
            state = state
        )
    }
}
