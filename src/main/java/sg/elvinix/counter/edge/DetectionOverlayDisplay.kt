/*
 * Pairs a box with its display text and a flag for whether that label is shown.
 */
package sg.elvinix.counter.edge

data class DetectionOverlayDisplay(
    val box: DetectionBox,
    val label: String,
    val showLabel: Boolean,
)
