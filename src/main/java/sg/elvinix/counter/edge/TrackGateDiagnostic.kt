/*
 * Carries one gate evaluation result: display label, explanatory detail and state category.
 */
package sg.elvinix.counter.edge

data class TrackGateDiagnostic(
    val label: String,
    val detail: String,
    val state: TrackGateDiagnosticState,
)
