/*
 * Gives the yes-or-no go-live soak verdict with a short reason. evaluate requires a running
 * service, then a healthy runtime, then at least MIN_SOAK_MS of stable runtime, checked in that
 * order. healthyRuntime has two forms: one reads a RuntimeStatus, the other reads raw pipeline,
 * device-health and gate stats. Both apply the same checks, including GateTelemetryFreshnessPolicy
 * and ProductionPowerPolicy.
 */
package sg.elvinix.counter.edge

/**
 * Event go-live requires a quiet, powered, healthy runtime sustained for at least [MIN_SOAK_MS].
 */
internal object SoakReadinessPolicy {
    /**
     * 300,000 ms, which is five minutes.
     */
    const val MIN_SOAK_MS = 5 * 60_000L

    private const val MIN_INFERENCE_FPS = 1.0
    private val TRACKING_OK_STATUSES = setOf("ok", "idle")

    fun evaluate(status: RuntimeStatus): SoakReadinessResult {
        if (!status.serviceRunning) {
            return SoakReadinessResult(false, "start preview to begin soak")
        }
        if (!healthyRuntime(status)) {
            return SoakReadinessResult(false, "waiting for stable camera, AI, tracking, gate, and power")
        }
        // Healthy but not yet long enough. For example, 90,000 ms gives "stable 1m 30s / 5m 0s".
        if (status.stableRuntimeMs < MIN_SOAK_MS) {
            return SoakReadinessResult(
                false,
                "stable ${formatDuration(status.stableRuntimeMs)} / ${formatDuration(MIN_SOAK_MS)}",
            )
        }
        return SoakReadinessResult(true, "stable ${formatDuration(status.stableRuntimeMs)}")
    }

    /**
     * Every listed condition must hold. Gate boxes and tracks must be zero, and
     * ProductionPowerPolicy must report ok.
     */
    fun healthyRuntime(status: RuntimeStatus): Boolean =
        status.cameraBound &&
            status.aiDetectionEnabled &&
            status.detectorError.isBlank() &&
            status.inferenceFps >= MIN_INFERENCE_FPS &&
            status.trackingHealthStatus in TRACKING_OK_STATUSES &&
            GateTelemetryFreshnessPolicy.isFresh(status) &&
            status.emptyGateBoxCount == 0 &&
            status.emptyGateTrackCount == 0 &&
            ProductionPowerPolicy.evaluate(status).ok

    /**
     * The same checks as the RuntimeStatus form, read from the separate stats objects. cameraBound
     * is passed through to ProductionPowerPolicy.
     */
    fun healthyRuntime(
        pipelineStats: PipelineStats,
        health: DeviceHealthSnapshot,
        emptyGateStats: EmptySceneGateStats,
    ): Boolean =
        pipelineStats.cameraBound &&
            pipelineStats.aiDetectionEnabled &&
            pipelineStats.detectorError.isBlank() &&
            pipelineStats.inferenceFps >= MIN_INFERENCE_FPS &&
            pipelineStats.trackingHealthStatus in TRACKING_OK_STATUSES &&
            GateTelemetryFreshnessPolicy.isFresh(emptyGateStats) &&
            emptyGateStats.boxes == 0 &&
            emptyGateStats.tracks == 0 &&
            ProductionPowerPolicy.evaluate(health, pipelineStats.cameraBound).ok

    /**
     * Truncates to whole seconds and clamps negatives to zero, giving "Xm Ys".
     */
    private fun formatDuration(durationMs: Long): String {
        val totalSeconds = (durationMs / 1_000L).coerceAtLeast(0L)
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "${minutes}m ${seconds}s"
    }
}
