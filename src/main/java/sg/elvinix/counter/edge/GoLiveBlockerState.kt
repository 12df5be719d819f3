/*
 * Lists the states a Go Live banner can take.
 */
package sg.elvinix.counter.edge

internal enum class GoLiveBlockerState {
    Ready,
    Check,
    Locked,
    Live
}
