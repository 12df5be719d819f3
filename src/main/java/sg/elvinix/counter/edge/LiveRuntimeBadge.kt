/*
 * Holds the runtime badge's short verdict, detail line and state.
 */
package sg.elvinix.counter.edge

data class LiveRuntimeBadge(
    val verdict: String,
    val detail: String,
    val state: LiveRuntimeBadgeState
)
