/*
 * Describes a rectangle in 0..1 frame coordinates. normalized() repairs swapped or out-of-range
 * edges, and contains() tests points against that repaired rectangle.
 */
package sg.elvinix.counter.edge

import kotlin.math.max
import kotlin.math.min

data class DetectionZone(
    val id: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    fun normalized(): DetectionZone {
        val minX = min(left, right).coerceIn(0f, 1f)
        val maxX = max(left, right).coerceIn(0f, 1f)
        val minY = min(top, bottom).coerceIn(0f, 1f)
        val maxY = max(top, bottom).coerceIn(0f, 1f)
        // Enforces a minimum size of 0.05, capped at 1. For example, left 0.98 and right 0.99 give
        // a right edge of 1.0, so near the frame edge a zone can stay narrower than the minimum.
        return copy(
            left = minX,
            top = minY,
            right = maxX.coerceAtLeast(minX + MIN_ZONE_SIZE).coerceAtMost(1f),
            bottom = maxY.coerceAtLeast(minY + MIN_ZONE_SIZE).coerceAtMost(1f)
        )
    }

    fun contains(x: Float, y: Float): Boolean {
        // Normalizes on every call, and the ranges are inclusive, so points exactly on an edge
        // count as inside.
        val zone = normalized()
        return x in zone.left..zone.right && y in zone.top..zone.bottom
    }

    companion object {
        private const val MIN_ZONE_SIZE = 0.05f

        fun fullFrame(id: String = "main-zone"): DetectionZone {
            return DetectionZone(id = id, left = 0f, top = 0f, right = 1f, bottom = 1f)
        }
    }
}
