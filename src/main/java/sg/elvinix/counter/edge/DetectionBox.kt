/*
 * Same geometry as Detection but with a label that must be given explicitly; the centres are
 * midpoints computed on every read.
 */
package sg.elvinix.counter.edge

data class DetectionBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val confidence: Float,
    val label: String,
) {
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
