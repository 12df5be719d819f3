/*
 * Builds the user-facing soak status from a RuntimeStatus. Progress is stableRuntimeMs divided by
 * SoakReadinessPolicy.MIN_SOAK_MS, clamped to 0..1, and every result carries the same progress
 * values. An ordered when chain picks the first failing check and labels it Wait or Blocked.
 * Progress is labelled only when all checks pass and the soak time is short, and Complete once it
 * is reached. The policy shares only MIN_SOAK_MS with SoakReadinessPolicy and runs its own checks.
 */
package sg.elvinix.counter.edge

object SoakGuidancePolicy {
    /**
     * Thresholds for this chain: below 1.0 fps waits, 45 C or more blocks, and 42 C or more only
     * waits.
     */
    private const val MIN_INFERENCE_FPS = 1.0
    private const val WARM_BATTERY_TEMP_C = 42.0
    private const val MAX_SAFE_BATTERY_TEMP_C = 45.0

    /**
     * Tracking health values treated as acceptable; any other value makes the soak wait.
     */
    private val TRACKING_OK_STATUSES = setOf("ok", "idle")

    fun evaluate(status: RuntimeStatus): SoakGuidance {
        // For example, 150,000 ms of stable runtime gives 0.5. A negative runtime clamps to 0, and
        // anything past five minutes clamps to 1.
        val progress = (status.stableRuntimeMs.toFloat() / SoakReadinessPolicy.MIN_SOAK_MS.toFloat()).coerceIn(0f, 1f)
        // For example, 150,000 ms renders as "2m 30s / 5m 0s".
        val progressText = "${formatDuration(status.stableRuntimeMs)} / ${formatDuration(SoakReadinessPolicy.MIN_SOAK_MS)}"
        return when {
            !status.serviceRunning -> guidance(
                title = "Soak not started",
                message = "Start Preview to begin the go-live soak.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Wait,
            )
            !status.cameraBound -> guidance(
                title = "Soak blocked",
                message = "Camera is not active.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Blocked,
            )
            !status.aiDetectionEnabled -> guidance(
                title = "Soak blocked",
                message = "AI detection is off.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Blocked,
            )
            // Any non-blank detector error blocks, and the error text is shown to the user.
            status.detectorError.isNotBlank() -> guidance(
                title = "Soak blocked",
                message = "AI detector error: ${status.detectorError}",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Blocked,
            )
            status.inferenceFps < MIN_INFERENCE_FPS -> guidance(
                title = "Soak waiting",
                message = "AI is running below 1.0 fps.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Wait,
            )
            status.trackingHealthStatus !in TRACKING_OK_STATUSES -> guidance(
                title = "Soak waiting",
                message = "Tracking is ${status.trackingHealthStatus}.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Wait,
            )
            // Gate counts are checked only after stats are available, so missing telemetry waits
            // instead of blocking.
            !status.emptyGateStatsAvailable -> guidance(
                title = "Soak waiting",
                message = "Waiting for live gate telemetry.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Wait,
            )
            status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0 -> guidance(
                title = "Soak blocked",
                message = "Clear the yellow gate: ${GateCountTextPolicy.format(status.emptyGateBoxCount, status.emptyGateTrackCount)}.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Blocked,
            )
            // Both the wake lock and the Wi-Fi lock must be held, or the soak waits.
            !status.wakeLockHeld || !status.wifiLockHeld -> guidance(
                title = "Soak waiting",
                message = "Waiting for wake and Wi-Fi locks.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Wait,
            )
            !status.charging -> guidance(
                title = "Soak blocked",
                message = "Connect permanent USB power before go-live.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Blocked,
            )
            status.powerSaveMode -> guidance(
                title = "Soak blocked",
                message = "Disable Android power saver.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Blocked,
            )
            status.batteryTemperatureC >= MAX_SAFE_BATTERY_TEMP_C -> guidance(
                title = "Soak blocked",
                message = "Phone is too hot for unattended counting.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Blocked,
            )
            // Reached only below 45 C, so this band is 42 C up to but not including 45 C.
            status.batteryTemperatureC >= WARM_BATTERY_TEMP_C -> guidance(
                title = "Soak watching heat",
                message = "Testing can continue, but do not leave unattended until temperature stays below 42 C.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Wait,
            )
            // All health checks have passed; the state stays Progress until stableRuntimeMs
            // reaches five minutes.
            status.stableRuntimeMs < SoakReadinessPolicy.MIN_SOAK_MS -> guidance(
                title = "Event soak running",
                message = "Keep Preview running; do not go live until camera, AI, tracking, gate, power, and heat stay stable for 5 minutes.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Progress,
            )
            else -> guidance(
                title = "Event soak passed",
                message = "Device is stable enough to leave mounted for official counting.",
                progressText = progressText,
                progress = progress,
                state = SoakGuidanceState.Complete,
            )
        }
    }

    private fun guidance(
        title: String,
        message: String,
        progressText: String,
        progress: Float,
        state: SoakGuidanceState,
    ): SoakGuidance = SoakGuidance(
        title = title,
        message = message,
        progressText = progressText,
        progress = progress,
        state = state,
    )

    /**
     * Truncates to whole seconds and clamps negatives to zero. For example, 61,999 ms gives "1m
     * 1s" and -500 ms gives "0m 0s".
     */
    private fun formatDuration(durationMs: Long): String {
        val totalSeconds = (durationMs / 1000L).coerceAtLeast(0L)
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "${minutes}m ${seconds}s"
    }
}
