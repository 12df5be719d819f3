/*
 * Rolling detection summary; the confidence fields stay zero while the window holds no detections.
 */
package sg.elvinix.counter.edge

data class DetectionQualityStats(
    val recentInferenceFrames: Int = 0,
    val recentDetectedFrames: Int = 0,
    val recentDetectionCount: Int = 0,
    val recentDetectionAvgConfidence: Double = 0.0,
    val recentDetectionMinConfidence: Double = 0.0,
    val recentDetectionMaxConfidence: Double = 0.0,
)
