/*
 * Keeps the clamped confidences of the most recent inference frames and summarises them on demand.
 * record appends one frame and drops the oldest past windowFrames. stats flattens the window into
 * counts plus average, minimum and maximum confidence. Both methods lock the instance.
 */
package sg.elvinix.counter.edge

import kotlin.collections.ArrayDeque

class DetectionQualityMeter(
    private val windowFrames: Int = DEFAULT_WINDOW_FRAMES,
) {
    private val frames = ArrayDeque<List<Float>>()

    @Synchronized
    fun record(boxes: List<DetectionBox>) {
        frames.add(boxes.map { it.confidence.coerceIn(0f, 1f) })
        // A windowFrames of zero or less empties the deque on every call.
        while (frames.size > windowFrames) {
            frames.removeFirst()
        }
    }

    @Synchronized
    fun stats(): DetectionQualityStats {
        val confidences = frames.flatten()
        if (confidences.isEmpty()) {
            // Frames without boxes still count, so only the frame count is non-zero here.
            return DetectionQualityStats(recentInferenceFrames = frames.size)
        }
        return DetectionQualityStats(
            recentInferenceFrames = frames.size,
            recentDetectedFrames = frames.count { it.isNotEmpty() },
            recentDetectionCount = confidences.size,
            recentDetectionAvgConfidence = confidences.average().coerceIn(0.0, 1.0),
            recentDetectionMinConfidence = confidences.min().toDouble().coerceIn(0.0, 1.0),
            recentDetectionMaxConfidence = confidences.max().toDouble().coerceIn(0.0, 1.0),
        )
    }

    companion object {
        private const val DEFAULT_WINDOW_FRAMES = 120
    }
}
