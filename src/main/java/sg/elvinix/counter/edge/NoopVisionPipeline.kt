package sg.elvinix.counter.edge

/**
 * Never produces tracks and reports itself as uninitialized.
 */
class NoopVisionPipeline : VisionPipeline {
    override fun processFrame(frameTimestampMs: Long): List<Track> = emptyList()

    /**
     * Every counter and timestamp is zero. Threshold fields still report balanced-profile values,
     * though nothing runs.
     */
    override fun stats(): PipelineStats = PipelineStats(
        initialized = false,
        aiEnabled = false,
        profile = AiPerformanceProfile.BALANCED.id,
        yoloScoreThreshold = AiPerformanceProfile.BALANCED.yoloScoreThreshold,
        yoloIouThreshold = 0.35f,
        bytetrackIouThreshold = 0.15f,
        maxTrackInactiveFrames = 8,
        deviceType = "none",
        performanceSummary = "",
        usingConfiguredSource = 0,
        processedFrames = 0,
        lastFrameTimestampMs = 0L,
        lastErrorTemporary = 0L,
        lastErrorPermanent = 0L,
        errorCount = 0L,
        lastMotionRatio = 0.0,
        lastDetectionExecutionMs = 0.0,
        detectionOverrunCount = 0L,
        firstCountAtMs = 0L,
        lastCountAtMs = 0L,
        countingBlockedReason = "Camera pipeline not initialized",
    )

    /**
     * Holds nothing, so there is nothing to release.
     */
    override fun close() = Unit
}
