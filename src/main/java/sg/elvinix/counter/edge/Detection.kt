/*
 * Float box edges with a confidence and a class name that defaults to "person"; the centre
 * coordinates are midpoints recomputed on each read.
 */
package sg.elvinix.counter.edge

data class Detection(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val confidence: Float,
    val className: String = "person",
) {
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
