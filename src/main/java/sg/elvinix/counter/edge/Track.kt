/*
 * Holds one tracked object's state: center, confidence, age, a bounding box defaulting to the
 * center point, velocity, miss and projection counters, and trail.
 */
package sg.elvinix.counter.edge

data class Track(
    val id: String,
    val centerX: Float,
    val centerY: Float,
    val confidence: Float,
    val ageFrames: Int,
    val left: Float = centerX,
    val top: Float = centerY,
    val right: Float = centerX,
    val bottom: Float = centerY,
    val velocityX: Float = 0f,
    val velocityY: Float = 0f,
    val missedFrames: Int = 0,
    val projectionAgeMs: Long = 0L,
    val trail: List<TrackPoint> = emptyList(),
)
