/*
 * One track's evaluated state, display label, detail text and visibility.
 */
package sg.elvinix.counter.edge

data class TrackVisualStatus(
    val label: String,
    val detail: String,
    val state: TrackVisualState,
    val visible: Boolean,
)
