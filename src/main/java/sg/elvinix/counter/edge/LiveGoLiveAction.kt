/*
 * Go Live button label, enabled flag and detail; the locked-actionable flag defaults to false.
 */
package sg.elvinix.counter.edge

data class LiveGoLiveAction(
    val label: String,
    val enabled: Boolean,
    val detail: String,
    val actionableWhenLocked: Boolean = false,
)
