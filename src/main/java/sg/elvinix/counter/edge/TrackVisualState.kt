/*
 * Display categories that TrackVisualPolicy assigns, one per track.
 */
package sg.elvinix.counter.edge

enum class TrackVisualState {
    Countable,
    Acquiring,
    Projected,
    Weak,
}
