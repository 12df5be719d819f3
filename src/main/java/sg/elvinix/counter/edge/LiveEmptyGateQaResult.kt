/*
 * Carries whether the QA line shows, its text and its state.
 */
package sg.elvinix.counter.edge

data class LiveEmptyGateQaResult(
    val visible: Boolean,
    val text: String,
    val state: LiveEmptyGateQaResultState,
)
