/*
 * Carries one guidance result: a heading, short chip text, a message and its severity state.
 */
package sg.elvinix.counter.edge

data class FieldTrackingGuidance(
    val title: String,
    val chipValue: String,
    val message: String,
    val state: FieldTrackingGuidanceState,
)
