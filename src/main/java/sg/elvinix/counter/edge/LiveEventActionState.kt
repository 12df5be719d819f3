/*
 * Three states a LiveEventAction can carry, from Ready to Blocked.
 */
package sg.elvinix.counter.edge

internal enum class LiveEventActionState {
    Ready,
    Check,
    Blocked
}
