/*
 * Grades a RuntimeStatus as a pass or fail vision QA result with a status code, a message and an
 * optional recommendation. evaluate runs checks in a fixed order: basic readiness (service, AI,
 * camera, detector, inference speed), then sample collection and detection quality, then tracking.
 * The first failing check decides the result, and only a status that clears every check is marked
 * passed. The tracking checks reuse TrackingHealthPolicy's status string, accepting only ok and
 * acquiring, and then also require at least one stable track.
 */
package sg.elvinix.counter.edge

import java.util.Locale

object VisionQaPolicy {
    const val STATUS_OK = "ok"
    const val STATUS_NOT_RUNNING = "not-running"
    const val STATUS_AI_DISABLED = "ai-disabled"
    const val STATUS_CAMERA_OFF = "camera-off"
    const val STATUS_DETECTOR_ERROR = "detector-error"
    const val STATUS_SLOW_INFERENCE = "slow-inference"
    const val STATUS_COLLECTING = "collecting"
    const val STATUS_SPARSE_DETECTIONS = "sparse-detections"
    const val STATUS_NO_DETECTIONS = "no-detections"
    const val STATUS_WEAK_DETECTIONS = "weak-detections"
    const val STATUS_NO_TRACKS = "no-tracks"
    const val STATUS_DUPLICATE_ID_RISK = "duplicate-id-risk"
    const val STATUS_UNSTABLE_TRACKING = "unstable-tracking"

    /**
     * Sample gates for the recent window: 30 inference frames before any judgement, then at least
     * 4 boxes spread over at least 2 frames.
     */
    private const val MIN_RECENT_INFERENCE_FRAMES = 30
    private const val MIN_RECENT_DETECTED_FRAMES = 2
    private const val MIN_RECENT_DETECTION_COUNT = 4
    /**
     * Below 1 inference per second the check fails as slow inference.
     */
    private const val MIN_INFERENCE_FPS = 1.0
    private const val DUPLICATE_SUPPRESSION_QA_THRESHOLD = 3
    /**
     * Acquiring passes this set, but the stableTracks check below still fails while no track is
     * stable.
     */
    private val PASSING_TRACKING_STATUSES = setOf(
        TrackingHealthPolicy.STATUS_OK,
        TrackingHealthPolicy.STATUS_ACQUIRING
    )

    fun evaluate(status: RuntimeStatus): VisionQaResult = when {
        !status.serviceRunning ->
            result(false, STATUS_NOT_RUNNING, "Start counter before vision QA")
        !status.aiDetectionEnabled ->
            result(false, STATUS_AI_DISABLED, "Enable AI detection")
        !status.cameraBound ->
            result(false, STATUS_CAMERA_OFF, "Camera is not active")
        status.detectorError.isNotBlank() ->
            result(false, STATUS_DETECTOR_ERROR, status.detectorError)
        // This runs before the sample count, so a slow detector reports slow-inference rather than
        // collecting.
        status.inferenceFps < MIN_INFERENCE_FPS ->
            result(false, STATUS_SLOW_INFERENCE, "Inference too slow: ${status.inferenceFps.formatQaValue()} fps")
        status.recentInferenceFrames < MIN_RECENT_INFERENCE_FRAMES ->
            result(false, STATUS_COLLECTING, "Collecting vision samples: ${status.recentInferenceFrames}/$MIN_RECENT_INFERENCE_FRAMES frames")
        status.recentDetectionCount <= 0 ->
            result(
                passed = false,
                status = STATUS_NO_DETECTIONS,
                message = "No people detected in recent camera window",
                recommendation = "Check camera aim/lighting, then try Sensitive AI if a person is visible"
            )
        // Either limit fails the check: 5 boxes all in 1 frame is sparse, and so is 3 boxes over 3
        // frames.
        status.recentDetectionCount < MIN_RECENT_DETECTION_COUNT ||
            status.recentDetectedFrames < MIN_RECENT_DETECTED_FRAMES ->
            result(
                passed = false,
                status = STATUS_SPARSE_DETECTIONS,
                message = "Too few people detections: ${status.recentDetectionCount} boxes in ${status.recentDetectedFrames} frames",
                recommendation = "Apply Sensitive AI or move the camera closer to the walking path"
            )
        // Compares the best recent confidence with the track-continue threshold; for example, a
        // maximum of 0.40 against a threshold of 0.45 fails.
        status.recentDetectionMaxConfidence < status.trackContinueConfidence ->
            result(
                passed = false,
                status = STATUS_WEAK_DETECTIONS,
                message = "Detections below tracking threshold: max ${status.recentDetectionMaxConfidence.formatQaValue()}",
                recommendation = "Apply Sensitive AI to lower detection and tracking thresholds"
            )
        // This is reached only once detections are plentiful and at least one is strong enough to
        // continue a track, so zero active tracks here gets advice about Sensitive AI and start
        // confidence.
        status.activeTracks == 0 ->
            result(
                passed = false,
                status = STATUS_NO_TRACKS,
                message = "People detections are present but no tracks are active",
                recommendation = "Apply Sensitive AI or lower track start confidence"
            )
        // Uses the same threshold of 3 as the ID split warning in TrackingQualitySummaryPolicy.
        status.recentDuplicateStartsSuppressed >= DUPLICATE_SUPPRESSION_QA_THRESHOLD ->
            result(
                passed = false,
                status = STATUS_DUPLICATE_ID_RISK,
                message = "Tracker suppressed ${status.recentDuplicateStartsSuppressed} near-duplicate IDs in the recent window",
                recommendation = "Reduce motion blur, keep one person fully visible through the gate, and retest before production"
            )
        // Any health status other than ok or acquiring fails, and the message quotes the health
        // status and its message.
        status.trackingHealthStatus !in PASSING_TRACKING_STATUSES ->
            result(false, STATUS_UNSTABLE_TRACKING, "Tracking ${status.trackingHealthStatus}: ${status.trackingHealthMessage}")
        // Catches acquiring, which passed the set above, and any passing status left with no
        // stable tracks.
        status.stableTracks <= 0 ->
            result(false, STATUS_UNSTABLE_TRACKING, "Tracks are active but not stable yet")
        else ->
            result(true, STATUS_OK, "Vision QA passed: detections and stable tracks are usable")
    }

    /**
     * The recommendation defaults to empty for checks that give no extra advice.
     */
    private fun result(
        passed: Boolean,
        status: String,
        message: String,
        recommendation: String = ""
    ): VisionQaResult = VisionQaResult(
        passed = passed,
        status = status,
        message = message,
        recommendation = recommendation
    )

    /**
     * Locale.US fixes the decimal separator, so 0.5 always formats as "0.50".
     */
    private fun Double.formatQaValue(): String = String.format(Locale.US, "%.2f", this)
}
