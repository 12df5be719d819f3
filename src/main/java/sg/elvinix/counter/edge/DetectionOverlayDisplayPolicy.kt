/*
 * Decides which detection boxes get a visible text label on the overlay. Each box is ranked by its
 * perpendicular distance from the counting line. When tracks are visible, only confident boxes
 * near the line qualify; otherwise the most confident boxes do. Every box is still returned with
 * its formatted label and a showLabel flag, matched through a string key built from its
 * coordinates, confidence and label.
 */
package sg.elvinix.counter.edge

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

object DetectionOverlayDisplayPolicy {
    private const val MIN_TRACKING_LABEL_CONFIDENCE = 0.70f
    private const val NEAR_GATE_DISTANCE = 0.07f
    private const val DEFAULT_MAX_LABELS_WITH_TRACKS = 1
    private const val DEFAULT_MAX_LABELS_WITHOUT_TRACKS = 3

    fun evaluate(
        boxes: List<DetectionBox>,
        line: CountingLine,
        visibleTrackCount: Int,
        maxLabelsWithoutTracks: Int = DEFAULT_MAX_LABELS_WITHOUT_TRACKS,
        maxLabelsWithTracks: Int = DEFAULT_MAX_LABELS_WITH_TRACKS,
    ): List<DetectionOverlayDisplay> {
        val rankedBoxes = boxes.map { box ->
            val signedDistance = signedDistanceFromLine(
                x = box.centerX,
                y = box.centerY,
                line = line,
            )
            RankedBox(
                box = box,
                distanceToLine = abs(signedDistance),
            )
        }
        // With tracks on screen, only boxes within 0.07 of the line and at least 0.70 confident
        // qualify, nearest first, with ties broken by higher confidence; a negative limit becomes
        // zero, so no labels are shown.
        val labelledKeys = if (visibleTrackCount > 0) {
            rankedBoxes
                .filter {
                    it.distanceToLine <= NEAR_GATE_DISTANCE &&
                        it.box.confidence >= MIN_TRACKING_LABEL_CONFIDENCE
                }
                .sortedWith(
                    compareBy<RankedBox> { it.distanceToLine }
                        .thenByDescending { it.box.confidence },
                )
                .take(maxLabelsWithTracks.coerceAtLeast(0))
                .map { it.box.identityKey() }
                .toSet()
        } else {
            rankedBoxes
                .sortedByDescending { it.box.confidence }
                .take(maxLabelsWithoutTracks.coerceAtLeast(0))
                .map { it.box.identityKey() }
                .toSet()
        }

        // Boxes with identical coordinates, confidence and label share one key, so duplicates are
        // all flagged and can exceed the label limit.
        return boxes.map { box ->
            DetectionOverlayDisplay(
                box = box,
                label = "${box.label} ${"%.2f".format(Locale.US, box.confidence)}",
                showLabel = labelledKeys.contains(box.identityKey()),
            )
        }
    }

    private fun signedDistanceFromLine(x: Float, y: Float, line: CountingLine): Float {
        val dx = line.endX - line.startX
        val dy = line.endY - line.startY
        // Guard against a zero-length line.
        val length = hypot(dx, dy).coerceAtLeast(0.001f)
        // The cross product of the centre offset with the line direction, divided by the length;
        // for a line from (0,0) to (1,0) and a centre at (0.5,0.05), this gives 0.05.
        return ((y - line.startY) * dx - (x - line.startX) * dy) / length
    }

    private fun DetectionBox.identityKey(): String =
        "${left.key()}:${top.key()}:${right.key()}:${bottom.key()}:${confidence.key()}:$label"

    /**
     * Four-decimal rounding means values that differ only beyond the fourth decimal give the same
     * key.
     */
    private fun Float.key(): String = "%.4f".format(Locale.US, this)

    private data class RankedBox(
        val box: DetectionBox,
        val distanceToLine: Float,
    )
}
