/*
 * Holds the title, action hint and state shown for Go Live.
 */
package sg.elvinix.counter.edge

internal data class GoLiveBlocker(
    val title: String,
    val action: String,
    val state: GoLiveBlockerState
)
