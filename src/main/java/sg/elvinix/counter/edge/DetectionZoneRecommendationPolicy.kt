/*
 * Suggests a tighter detection zone from the latest overlay by trimming zone edges where box
 * centers lie beyond a margin around the counting line. evaluate() returns the current zone
 * unchanged if the overlay is stale, if the zone holds no boxes, or if any box sits on the gate.
 * Otherwise it trims at most one horizontal and one vertical side, choosing the side with more
 * noise. It then reports how many boxes the new zone drops. Boxes, the zone and the line are all
 * compared in the same 0..1 frame.
 */
package sg.elvinix.counter.edge

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object DetectionZoneRecommendationPolicy {
    private const val MAX_OVERLAY_AGE_MS = 10_000L
    private const val GATE_HALF_WIDTH = 0.07f
    private const val GATE_ENDPOINT_MARGIN = 0.06f
    private const val PROTECTED_GATE_MARGIN = 0.12f
    private const val ZONE_PADDING = 0.03f
    private const val MIN_PROTECTED_GAP = 0.02f

    fun evaluate(
        currentZone: DetectionZone,
        countingLine: CountingLine,
        overlayState: DetectionOverlayState,
        nowMs: Long = System.currentTimeMillis()
    ): DetectionZoneRecommendation {
        val zone = currentZone.normalized()
        // An overlay that was never updated (timestamp 0) or is older than 10 seconds yields the
        // current zone, so suggestions only use fresh boxes.
        if (overlayState.updatedAtMs <= 0L || nowMs - overlayState.updatedAtMs > MAX_OVERLAY_AGE_MS) {
            return result(zone, "Waiting for fresh detection overlay", 0, 0, changed = false)
        }

        // Only box centers are tested against the zone; box extents matter only later, when
        // placing the new edges.
        val inZone = overlayState.boxes.filter { zone.contains(it.centerX, it.centerY) }
        if (inZone.isEmpty()) {
            return result(zone, "No background boxes inside the detection zone", 0, 0, changed = false)
        }

        // Any box near the gate stops all trimming, and the counts are split into background boxes
        // and gate boxes.
        val gateBoxes = inZone.filter { isNearCountGate(it.centerX, it.centerY, countingLine) }
        if (gateBoxes.isNotEmpty()) {
            return result(
                zone,
                "Gate has ${gateBoxes.size} detection(s); use Strict AI or move the count line before shrinking the zone",
                inZone.size - gateBoxes.size,
                gateBoxes.size,
                changed = false
            )
        }

        // The protected area is the line's bounding box grown by 0.12 on each side. A box whose
        // center lies beyond it counts as noise on that side, and one box can count on both a
        // horizontal and a vertical side.
        val protectedLeft = min(countingLine.startX, countingLine.endX) - PROTECTED_GATE_MARGIN
        val protectedRight = max(countingLine.startX, countingLine.endX) + PROTECTED_GATE_MARGIN
        val protectedTop = min(countingLine.startY, countingLine.endY) - PROTECTED_GATE_MARGIN
        val protectedBottom = max(countingLine.startY, countingLine.endY) + PROTECTED_GATE_MARGIN

        var suggestedLeft = zone.left
        var suggestedRight = zone.right
        var suggestedTop = zone.top
        var suggestedBottom = zone.bottom

        val leftNoise = inZone.count { it.centerX < protectedLeft }
        val rightNoise = inZone.count { it.centerX > protectedRight }
        val topNoise = inZone.count { it.centerY < protectedTop }
        val bottomNoise = inZone.count { it.centerY > protectedBottom }

        // Ties go to the left side, and top below. The new edge moves past the rightmost noise box
        // plus 0.03 but stops 0.02 short of the protected area. For example, protectedLeft 0.3 and
        // a box right edge of 0.35 give min(0.38, 0.28) = 0.28, and the outer max never moves the
        // edge outward.
        if (leftNoise > 0 && leftNoise >= rightNoise) {
            val maxBoxRight = inZone.filter { it.centerX < protectedLeft }.maxOf { it.right }
            suggestedLeft = max(suggestedLeft, min(maxBoxRight + ZONE_PADDING, protectedLeft - MIN_PROTECTED_GAP))
        }
        // The strict greater-than makes this branch exclusive with the left one. It mirrors the
        // left case using the leftmost edge of the right-side noise boxes.
        if (rightNoise > 0 && rightNoise > leftNoise) {
            val minBoxLeft = inZone.filter { it.centerX > protectedRight }.minOf { it.left }
            suggestedRight = min(suggestedRight, max(minBoxLeft - ZONE_PADDING, protectedRight + MIN_PROTECTED_GAP))
        }
        if (topNoise > 0 && topNoise >= bottomNoise) {
            val maxBoxBottom = inZone.filter { it.centerY < protectedTop }.maxOf { it.bottom }
            suggestedTop = max(suggestedTop, min(maxBoxBottom + ZONE_PADDING, protectedTop - MIN_PROTECTED_GAP))
        }
        if (bottomNoise > 0 && bottomNoise > topNoise) {
            val minBoxTop = inZone.filter { it.centerY > protectedBottom }.minOf { it.top }
            suggestedBottom = min(suggestedBottom, max(minBoxTop - ZONE_PADDING, protectedBottom + MIN_PROTECTED_GAP))
        }

        // Normalizing again clamps the edges into 0..1 and restores the minimum size if trimming
        // made the zone too small.
        val recommended = zone.copy(
            left = suggestedLeft,
            top = suggestedTop,
            right = suggestedRight,
            bottom = suggestedBottom
        ).normalized()

        // Data-class equality compares the id and all four edges, so any float difference counts
        // as a change.
        val changed = recommended != zone
        val message = if (changed) {
            "Suggested zone ${recommended.left.fmt()} ${recommended.top.fmt()} ${recommended.right.fmt()} ${recommended.bottom.fmt()} excludes ${inZone.count { !recommended.contains(it.centerX, it.centerY) }} background box(es)"
        } else {
            "Background boxes are close to the gate; move the phone/line or use Strict AI before shrinking the zone"
        }

        // The gate count is 0 here because any gate box already returned earlier; backgroundBoxes
        // reports every in-zone box.
        return result(recommended, message, inZone.size, 0, changed)
    }

    // True when the point lies within GATE_HALF_WIDTH of the counting line and its projection
    // falls on the segment, extended by GATE_ENDPOINT_MARGIN at both ends.
    private fun isNearCountGate(x: Float, y: Float, line: CountingLine): Boolean {
        val dx = line.endX - line.startX
        val dy = line.endY - line.startY
        // Length is floored at 0.001 so that a zero-length line does not divide by zero.
        val length = hypot(dx, dy).coerceAtLeast(0.001f)
        // Distance is the cross product divided by the length. Projection is the position along
        // the segment, 0 at the start and 1 at the end.
        val distance = abs((y - line.startY) * dx - (x - line.startX) * dy) / length
        val projection = ((x - line.startX) * dx + (y - line.startY) * dy) / (length * length)
        return distance <= GATE_HALF_WIDTH &&
            projection >= -GATE_ENDPOINT_MARGIN &&
            projection <= 1f + GATE_ENDPOINT_MARGIN
    }

    private fun result(
        zone: DetectionZone,
        message: String,
        backgroundBoxes: Int,
        gateBoxes: Int,
        changed: Boolean
    ): DetectionZoneRecommendation {
        return DetectionZoneRecommendation(zone, message, backgroundBoxes, gateBoxes, changed)
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale.
     */
    private fun Float.fmt(): String = String.format(Locale.US, "%.2f", this)
}
