/*
 * A line segment in a zone, with a direction vector marking IN crossings.
 */
package sg.elvinix.counter.edge

data class CountingLine(
    val id: String,
    val zoneId: String,
    val startX: Float,
    val startY: Float,
    val endX: Float,
    val endY: Float,
    val inDirectionX: Float,
    val inDirectionY: Float
)
