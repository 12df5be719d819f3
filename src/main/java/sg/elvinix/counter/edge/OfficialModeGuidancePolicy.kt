/*
 * Turns the runtime status and the token, AI and reset flags into operator guidance: a chip label,
 * a message and a state. Checks run in a fixed order and the first match returns, so the operator
 * sees only the earliest unmet step. Preview and Armed are settled before any prerequisite is
 * checked. When every check passes but counting is not armed, a final fallback blames engine/API
 * readiness.
 */
package sg.elvinix.counter.edge

object OfficialModeGuidancePolicy {
    /**
     * 5 × 60,000 = 300,000 ms of stable runtime is needed before guidance moves past the soak
     * step.
     */
    private const val REQUIRED_OFFICIAL_SOAK_MS = 5 * 60_000L

    fun evaluate(
        status: RuntimeStatus,
        tokenUsable: Boolean,
        aiDetectionEnabled: Boolean,
        commissioningResetDone: Boolean,
    ): OfficialModeGuidance {
        // With official mode off, nothing else is inspected, even if the status says armed.
        if (!status.officialCountingEnabled) {
            return OfficialModeGuidance(
                chipValue = "Preview safe",
                message = "Official uploads are disabled.",
                state = OfficialModeGuidanceState.Preview,
            )
        }
        // Armed is checked before the prerequisites, so an armed status reports Armed even if, for
        // example, the token is no longer usable.
        if (status.countingArmed) {
            return OfficialModeGuidance(
                chipValue = "Official armed",
                message = "Official count events and uploads are active.",
                state = OfficialModeGuidanceState.Armed,
            )
        }
        if (!tokenUsable) {
            return OfficialModeGuidance(
                chipValue = "Token needed",
                message = "Save a real device token before official counting can arm.",
                state = OfficialModeGuidanceState.Blocked,
            )
        }
        if (!aiDetectionEnabled) {
            return OfficialModeGuidance(
                chipValue = "AI off",
                message = "Enable AI detection before official counting can arm.",
                state = OfficialModeGuidanceState.Blocked,
            )
        }
        if (!commissioningResetDone) {
            return OfficialModeGuidance(
                chipValue = "Reset needed",
                message = "Reset counts before official counting can arm.",
                state = OfficialModeGuidanceState.Blocked,
            )
        }
        if (!status.emptySceneValidated) {
            return OfficialModeGuidance(
                chipValue = "QA needed",
                message = "Run Empty Gate QA before official counting can arm.",
                state = OfficialModeGuidanceState.Blocked,
            )
        }
        if (!status.previewTrialValidated) {
            return OfficialModeGuidance(
                chipValue = "Walk test",
                message = "Pass the IN/OUT walk test before official counting can arm.",
                state = OfficialModeGuidanceState.Blocked,
            )
        }
        if (!status.countingCalibrationValid) {
            // The message text comes from the status itself, so the operator sees whatever
            // calibration reason the runtime reported.
            return OfficialModeGuidance("Calibrate", status.countingCalibrationMessage, OfficialModeGuidanceState.Blocked)
        }
        // For example, 42 remaining gives "42s until counting can arm." Zero or negative values
        // fall through to the next check.
        if (status.countingWarmupRemainingSeconds > 0) {
            return OfficialModeGuidance(
                chipValue = "Warming up",
                message = "${status.countingWarmupRemainingSeconds}s until counting can arm.",
                state = OfficialModeGuidanceState.Waiting,
            )
        }
        if (RuntimePerformanceGuidancePolicy.pipelineRecoveryNoticeActive(status)) {
            return OfficialModeGuidance(
                chipValue = "Recovery check",
                message = "Camera/AI restarted recently. Keep Preview running until recovery monitoring clears.",
                state = OfficialModeGuidanceState.Waiting,
            )
        }
        // For example, 125,500 ms of stable runtime gives the chip "Soak 2m 5s".
        if (status.stableRuntimeMs < REQUIRED_OFFICIAL_SOAK_MS) {
            return OfficialModeGuidance(
                chipValue = "Soak ${formatDuration(status.stableRuntimeMs)}",
                message = "Waiting for 5 minutes of stable camera, AI, tracking, gate, and power.",
                state = OfficialModeGuidanceState.Waiting,
            )
        }
        // This is reached only when every check above passes without counting being armed; engine
        // and API readiness are not inspected here.
        return OfficialModeGuidance(
            chipValue = "Official blocked",
            message = "Service is waiting for local counting engine/API readiness.",
            state = OfficialModeGuidanceState.Waiting,
        )
    }

    private fun formatDuration(durationMs: Long): String {
        // Integer division drops partial seconds, and negative durations clamp to 0, giving "0m
        // 0s".
        val totalSeconds = (durationMs / 1000L).coerceAtLeast(0L)
        // Minutes are never rolled into hours, so 3,720,000 ms gives 3720 s, shown as "62m 0s".
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "${minutes}m ${seconds}s"
    }
}
