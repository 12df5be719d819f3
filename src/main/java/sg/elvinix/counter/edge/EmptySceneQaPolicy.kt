/*
 * Decides whether an empty doorway scene passes the Empty Gate QA check, using runtime counters
 * and, optionally, the counting line and detection overlay. evaluate runs fixed precondition
 * checks first, and the first failure wins. It then picks a gate-stats source: counts supplied in
 * RuntimeStatus, else counts computed from a fresh overlay near the line. If neither is available,
 * it falls back to whole-scene track counts and detection rates. A clean gate passes even when the
 * whole scene is noisy; only the message and recommendation change. The object holds no state, so
 * every call depends only on its arguments.
 */
package sg.elvinix.counter.edge

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

object EmptySceneQaPolicy {
    /**
     * With fewer recent frames than this, evaluate reports collecting and judges no rates.
     */
    private const val MIN_RECENT_INFERENCE_FRAMES = 30
    /**
     * The freshness comparison is inclusive, so an overlay exactly 10,000 ms old still counts as
     * fresh.
     */
    private const val MAX_OVERLAY_AGE_MS = 10_000L
    /**
     * Rates are compared with a strict >, so at the minimum of 30 frames a single detection gives
     * 1/30 ≈ 0.033 and fails, while 3 detections in 100 frames (0.03) passes.
     */
    private const val MAX_EMPTY_DETECTION_RATE = 0.03
    private const val MAX_EMPTY_DETECTED_FRAME_RATE = 0.03
    const val STATUS_OK = "ok"
    const val STATUS_DETECTOR_ERROR = "detector-error"
    const val STATUS_FALSE_DETECTIONS = "false-detections"
    const val STATUS_ACTIVE_FALSE_TRACKS = "active-false-tracks"
    const val STATUS_GATE_FALSE_DETECTIONS = "gate-false-detections"
    const val STATUS_GATE_FALSE_TRACKS = "gate-false-tracks"
    const val STATUS_NOT_RUNNING = "not-running"
    const val STATUS_AI_DISABLED = "ai-disabled"
    const val STATUS_CAMERA_OFF = "camera-off"
    const val STATUS_COLLECTING = "collecting"
    /**
     * The half width is an absolute distance in line coordinates; the endpoint margin is a
     * fraction of line length, extending the segment to t in -0.06..1.06.
     */
    private const val EMPTY_GATE_HALF_WIDTH = 0.07f
    private const val EMPTY_GATE_ENDPOINT_MARGIN = 0.06f
    /**
     * A track that has missed up to 2 frames still counts as present; it is stable once ageFrames
     * reaches 3.
     */
    private const val MAX_GATE_TRACK_MISSES = 2
    private const val MIN_GATE_STABLE_AGE = 3
    /**
     * Both limits are zero, so one track or one box near the line is enough to fail.
     */
    private const val MAX_EMPTY_GATE_TRACKS = 0
    private const val MAX_EMPTY_GATE_BOXES = 0

    fun evaluate(
        status: RuntimeStatus,
        countingLine: CountingLine? = null,
        overlayState: DetectionOverlayState? = null,
        nowMs: Long = System.currentTimeMillis()
    ): EmptySceneQaResult {
        // Each precondition fails before any statistics are read, in the order running, AI
        // enabled, camera, detector error, sample count.
        if (!status.serviceRunning) {
            return result(false, STATUS_NOT_RUNNING, "Start counter before Empty Gate QA")
        }
        if (!status.aiDetectionEnabled) {
            return result(false, STATUS_AI_DISABLED, "Enable AI detection")
        }
        if (!status.cameraBound) {
            return result(false, STATUS_CAMERA_OFF, "Camera is not active")
        }
        if (status.detectorError.isNotBlank()) {
            return result(false, STATUS_DETECTOR_ERROR, status.detectorError)
        }
        if (status.recentInferenceFrames < MIN_RECENT_INFERENCE_FRAMES) {
            return result(
                false,
                STATUS_COLLECTING,
                "Collecting Empty Gate QA samples: ${status.recentInferenceFrames}/$MIN_RECENT_INFERENCE_FRAMES frames"
            )
        }

        // Stats supplied by the service take priority over a fresh overlay passed in by the
        // caller.
        if (status.emptyGateStatsAvailable) {
            return evaluateGateScene(status, emptyGateStats(status))
        }

        if (hasFreshOverlay(overlayState, nowMs) && countingLine != null) {
            return evaluateGateScene(
                status,
                gateStats(countingLine, requireNotNull(overlayState), nowMs)
            )
        }

        // Whole-scene fallback: any active or stable track fails before the detection rates are
        // consulted.
        if (status.activeTracks > 0 || status.stableTracks > 0) {
            return result(
                false,
                STATUS_ACTIVE_FALSE_TRACKS,
                "Empty Gate QA found ${status.activeTracks} active tracks and ${status.stableTracks} stable tracks",
                "Clear the doorway; if no person is visible, raise track confidence or shrink the detection zone"
            )
        }

        val detectionRate = detectionRate(status)
        val detectedFrameRate = detectedFrameRate(status)
        if (detectionRate > MAX_EMPTY_DETECTION_RATE || detectedFrameRate > MAX_EMPTY_DETECTED_FRAME_RATE) {
            return result(
                false,
                STATUS_FALSE_DETECTIONS,
                "Empty Gate QA found ${status.recentDetectionCount} detections in ${status.recentInferenceFrames} frames",
                "Reduce glare/reflections, raise detection threshold, or exclude static false-positive areas from the zone"
            )
        }

        return result(true, STATUS_OK, "Empty Gate QA passed: no meaningful false positives")
    }

    /**
     * Detections are counted rather than frames, so this rate can exceed 1.0; zero or negative
     * frame counts give 0.0 instead of a division.
     */
    fun detectionRate(status: RuntimeStatus): Double =
        if (status.recentInferenceFrames <= 0) {
            0.0
        } else {
            status.recentDetectionCount.toDouble() / status.recentInferenceFrames.toDouble()
        }

    /**
     * Uses the same zero-frame guard as detectionRate, dividing recentDetectedFrames by recent
     * inference frames.
     */
    fun detectedFrameRate(status: RuntimeStatus): Double =
        if (status.recentInferenceFrames <= 0) {
            0.0
        } else {
            status.recentDetectedFrames.toDouble() / status.recentInferenceFrames.toDouble()
        }

    fun formatRate(value: Double): String =
        String.format(Locale.US, "%.2f", value)

    fun gateStats(
        countingLine: CountingLine,
        overlayState: DetectionOverlayState,
        nowMs: Long = System.currentTimeMillis()
    ): EmptySceneGateStats {
        // A stale or missing timestamp yields zero counts with available=false, but the age is
        // still reported.
        if (!hasFreshOverlay(overlayState, nowMs)) {
            return EmptySceneGateStats(
                overlayAgeMs = overlayAgeMs(overlayState, nowMs),
                available = false
            )
        }
        // Only box centres are tested, so a box that crosses the line with its centre farther than
        // 0.07 away is not counted.
        val gateBoxes = overlayState.boxes.count {
            isNearCountGate(it.centerX, it.centerY, countingLine)
        }
        val gateTracks = overlayState.tracks.filter { track ->
            track.missedFrames <= MAX_GATE_TRACK_MISSES &&
                isNearCountGate(track.centerX, track.centerY, countingLine)
        }
        return EmptySceneGateStats(
            boxes = gateBoxes,
            tracks = gateTracks.size,
            stableTracks = gateTracks.count { it.ageFrames >= MIN_GATE_STABLE_AGE },
            overlayAgeMs = overlayAgeMs(overlayState, nowMs),
            available = true
        )
    }

    /**
     * Copies the service-side gate counts; evaluate calls this only when emptyGateStatsAvailable
     * is true.
     */
    private fun emptyGateStats(status: RuntimeStatus): EmptySceneGateStats =
        EmptySceneGateStats(
            boxes = status.emptyGateBoxCount,
            tracks = status.emptyGateTrackCount,
            stableTracks = status.emptyGateStableTrackCount,
            overlayAgeMs = status.emptyGateOverlayAgeMs,
            available = status.emptyGateStatsAvailable
        )

    private fun evaluateGateScene(
        status: RuntimeStatus,
        gateStats: EmptySceneGateStats
    ): EmptySceneQaResult {
        // Tracks are checked before boxes, so a gate with both reports gate-false-tracks.
        if (gateStats.tracks > MAX_EMPTY_GATE_TRACKS || gateStats.stableTracks > 0) {
            return result(
                false,
                STATUS_GATE_FALSE_TRACKS,
                "Empty count gate has ${gateStats.tracks} tracks and ${gateStats.stableTracks} stable tracks",
                "Clear the yellow gate area; if no person is visible, move the line away from false positives or shrink the zone"
            )
        }
        if (gateStats.boxes > MAX_EMPTY_GATE_BOXES) {
            return result(
                false,
                STATUS_GATE_FALSE_DETECTIONS,
                "Empty count gate has ${gateStats.boxes} detections near the line",
                "Apply Strict AI, then move the line or detection zone away from posters, screens, and reflections"
            )
        }
        // Whole-scene noise cannot fail a clean gate; it only switches to the message that carries
        // a recommendation.
        val fullSceneHasNoise = detectionRate(status) > MAX_EMPTY_DETECTION_RATE ||
            detectedFrameRate(status) > MAX_EMPTY_DETECTED_FRAME_RATE
        if (!fullSceneHasNoise) {
            return result(true, STATUS_OK, "Empty Gate QA passed: no meaningful false positives")
        }
        return result(
            true,
            STATUS_OK,
            "Empty Gate QA passed: count gate is clean",
            "Background false positives remain outside the gate; shrink the detection zone if practical"
        )
    }

    /**
     * An updatedAtMs of 0 or less means there is no overlay; a timestamp in the future gives a
     * negative age and counts as fresh.
     */
    private fun hasFreshOverlay(overlayState: DetectionOverlayState?, nowMs: Long): Boolean =
        overlayState != null &&
            overlayState.updatedAtMs > 0L &&
            nowMs - overlayState.updatedAtMs <= MAX_OVERLAY_AGE_MS

    private fun overlayAgeMs(overlayState: DetectionOverlayState, nowMs: Long): Long =
        if (overlayState.updatedAtMs <= 0L) Long.MAX_VALUE else (nowMs - overlayState.updatedAtMs).coerceAtLeast(0)

    /**
     * Uses the cross product over length for perpendicular distance and the dot product over
     * length² for position t along the segment. For example, with the line (0,0.5)-(1,0.5) and
     * point (0.5,0.55), distance is 0.05 and t is 0.5, so the point is near. Point (1.05,0.5)
     * gives t = 1.05, which is still inside 1.06.
     */
    private fun isNearCountGate(x: Float, y: Float, line: CountingLine): Boolean {
        val dx = line.endX - line.startX
        val dy = line.endY - line.startY
        // The floor keeps the divisions finite when start and end coincide.
        val length = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        val distance = abs((y - line.startY) * dx - (x - line.startX) * dy) / length
        val projectedT = ((x - line.startX) * dx + (y - line.startY) * dy) / (length * length)
        return distance <= EMPTY_GATE_HALF_WIDTH &&
            projectedT in -EMPTY_GATE_ENDPOINT_MARGIN..(1f + EMPTY_GATE_ENDPOINT_MARGIN)
    }

    /**
     * Builds the result; the recommendation defaults to empty for messages that need no advice.
     */
    private fun result(
        passed: Boolean,
        status: String,
        message: String,
        recommendation: String = ""
    ): EmptySceneQaResult =
        EmptySceneQaResult(
            passed = passed,
            status = status,
            message = message,
            recommendation = recommendation
        )
}
