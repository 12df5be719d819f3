/*
 * VisionPipeline that does nothing: it never yields tracks and reports no bound camera with zeroed
 * counters. Its stats carry an error saying the camera pipeline is not initialized.
 */
package sg.elvinix.counter.edge

class NoopVisionPipeline : VisionPipeline {
    override fun processFrame(frameTimestampMs: Long): List<Track> = emptyList()

    /**
     * Tuning fields use the balanced profile and VisionTuning defaults, so readers see normal
     * thresholds rather than zeros.
     */
    override fun stats(): PipelineStats = PipelineStats(
        cameraBound = false,
        aiDetectionEnabled = false,
        aiProfile = AiPerformanceProfile.BALANCED.id,
        detectionScoreThreshold = AiPerformanceProfile.BALANCED.yoloScoreThreshold,
        trackStartConfidence = VisionTuning.DEFAULT_TRACK_START_CONFIDENCE,
        trackContinueConfidence = VisionTuning.DEFAULT_TRACK_CONTINUE_CONFIDENCE,
        maxTrackMisses = VisionTuning.DEFAULT_MAX_TRACK_MISSES,
        detectorName = "none",
        detectorError = "",
        frameWidth = 0,
        frameHeight = 0,
        lastFrameTimestampMs = 0L,
        framesSeen = 0L,
        framesAnalyzed = 0L,
        detectionsSeen = 0L,
        analysisFps = 0.0,
        inferenceFps = 0.0,
        skippedInferenceFrames = 0L,
        lastInferenceStartedAtMs = 0L,
        lastInferenceCompletedAtMs = 0L,
        error = "Camera pipeline not initialized",
    )

    override fun close() = Unit
}
