/*
 * Lists the three states the runtime badge policy can assign.
 */
package sg.elvinix.counter.edge

enum class LiveRuntimeBadgeState {
    Ok,
    Check,
    Blocked
}
