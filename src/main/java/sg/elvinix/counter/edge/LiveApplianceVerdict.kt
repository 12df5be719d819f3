/*
 * Pairs a short title and detail text with a verdict state.
 */
package sg.elvinix.counter.edge

data class LiveApplianceVerdict(
    val title: String,
    val detail: String,
    val state: LiveApplianceVerdictState,
)
