/*
 * Decides whether the camera and AI pipeline needs a restart from a stats snapshot, the current
 * time and the time of the last restart. Each stall check is computed on its own. The when block
 * then returns the first reason that matches, or null.
 */
package sg.elvinix.counter.edge

/**
 * Pure runtime-watchdog policy for camera/AI stalls.
 */
internal object PipelineHealthPolicy {
    private const val CAMERA_START_TIMEOUT_MS = 20_000L
    private const val CAMERA_FREEZE_TIMEOUT_MS = 15_000L
    private const val INFERENCE_HANG_TIMEOUT_MS = 30_000L
    private const val INFERENCE_STALE_TIMEOUT_MS = 45_000L
    private const val INFERENCE_START_TIMEOUT_MS = 60_000L
    private const val PIPELINE_RESTART_COOLDOWN_MS = 30_000L
    private const val MIN_FRAMES_BEFORE_INFERENCE_WATCHDOG = 30L

    fun restartReason(
        stats: PipelineStats,
        nowMs: Long,
        lastPipelineRestartAtMs: Long,
    ): String? {
        // Cooldown: with the last restart at 100_000 ms and now at 125_000 ms, 25_000 < 30_000, so
        // nothing is reported until 130_000 ms.
        if (nowMs - lastPipelineRestartAtMs < PIPELINE_RESTART_COOLDOWN_MS) return null

        // A zero timestamp means no frame has arrived yet, so the freeze check waits for the first
        // frame and a silent startup is left to cameraNeverProduced.
        val hasSeenFrames = stats.lastFrameTimestampMs > 0L
        val cameraNeverProduced = stats.cameraBound &&
            stats.framesSeen == 0L &&
            nowMs - lastPipelineRestartAtMs > CAMERA_START_TIMEOUT_MS
        // An unbound camera is treated the same as a frozen one.
        val cameraFrozen = !stats.cameraBound ||
            (hasSeenFrames && nowMs - stats.lastFrameTimestampMs > CAMERA_FREEZE_TIMEOUT_MS)
        val inferenceHung = stats.aiDetectionEnabled &&
            stats.inferenceInFlight &&
            stats.inferenceBusyMs > INFERENCE_HANG_TIMEOUT_MS
        // This needs at least 31 frames, 60 s since the last restart, and no inference completion
        // ever recorded.
        val inferenceNeverCompleted = stats.aiDetectionEnabled &&
            stats.cameraBound &&
            stats.framesSeen > MIN_FRAMES_BEFORE_INFERENCE_WATCHDOG &&
            stats.lastInferenceCompletedAtMs == 0L &&
            nowMs - lastPipelineRestartAtMs > INFERENCE_START_TIMEOUT_MS
        val inferenceStale = stats.aiDetectionEnabled &&
            stats.cameraBound &&
            stats.lastInferenceCompletedAtMs > 0L &&
            stats.overlayStaleMs > INFERENCE_STALE_TIMEOUT_MS
        // The order sets priority: when several checks hold, camera faults are reported before
        // inference faults.
        return when {
            cameraNeverProduced -> "camera produced no frames after startup"
            cameraFrozen -> "stale camera frames"
            inferenceHung -> "stuck AI inference (${stats.inferenceBusyMs} ms)"
            inferenceNeverCompleted -> "AI inference did not complete after startup"
            inferenceStale -> "stale AI inference overlay (${stats.overlayStaleMs} ms)"
            else -> null
        }
    }
}
