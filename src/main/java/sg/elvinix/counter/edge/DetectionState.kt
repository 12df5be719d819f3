/*
 * Holds the latest detection boxes and tracks as one shared StateFlow snapshot, and each update
 * replaces the whole snapshot and stamps it with the current wall-clock time.
 */
package sg.elvinix.counter.edge

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object DetectionState {
    private val mutable = MutableStateFlow(DetectionOverlayState())
    val state: StateFlow<DetectionOverlayState> = mutable

    fun update(boxes: List<DetectionBox>, tracks: List<Track> = emptyList()) {
        mutable.value = DetectionOverlayState(
            boxes = boxes,
            tracks = tracks,
            updatedAtMs = System.currentTimeMillis()
        )
    }
}
