/*
 * One labelled step in the setup tracker, with its display state.
 */
package sg.elvinix.counter.edge

data class LiveSetupProgressStep(
    val label: String,
    val state: LiveSetupProgressState,
)
