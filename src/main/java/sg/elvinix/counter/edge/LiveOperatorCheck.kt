/*
 * Holds one labelled row of the live operator proof, with its state.
 */
package sg.elvinix.counter.edge

data class LiveOperatorCheck(
    val label: String,
    val value: String,
    val detail: String,
    val state: LiveOperatorCheckState
)
