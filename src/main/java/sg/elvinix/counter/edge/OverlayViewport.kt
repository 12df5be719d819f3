/*
 * Maps normalized 0–1 coordinates to pixel positions inside a rectangle and back again, clamping
 * in both directions so that points stay inside it.
 */
package sg.elvinix.counter.edge

import androidx.compose.ui.geometry.Offset

internal data class OverlayViewport(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float = left + width
    val bottom: Float = top + height
    val center: Offset = Offset(left + width / 2f, top + height / 2f)
    /**
     * The input is clamped first; with left 10 and width 200, a value of 0.5 gives 110, and 1.5
     * gives 210.
     */
    fun x(value: Float): Float = left + value.coerceIn(0f, 1f) * width
    fun y(value: Float): Float = top + value.coerceIn(0f, 1f) * height
    fun point(x: Float, y: Float): Offset = Offset(x(x), y(y))
    fun normalizedX(pixelX: Float): Float = ((pixelX - left) / width).coerceIn(0f, 1f)
    fun normalizedY(pixelY: Float): Float = ((pixelY - top) / height).coerceIn(0f, 1f)
    /**
     * Only the position shifts; because copy builds a new instance, right, bottom and center are
     * recomputed.
     */
    fun translated(dx: Float = 0f, dy: Float = 0f): OverlayViewport = copy(left = left + dx, top = top + dy)
}
