/*
 * Overlay snapshot of boxes, tracks and the update time in milliseconds.
 */
package sg.elvinix.counter.edge

data class DetectionOverlayState(
    val boxes: List<DetectionBox> = emptyList(),
    val tracks: List<Track> = emptyList(),
    val updatedAtMs: Long = 0L,
)
