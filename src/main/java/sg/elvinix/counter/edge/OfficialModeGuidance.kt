/*
 * Carries a short chip label, a longer message and a state for operator display.
 */
package sg.elvinix.counter.edge

data class OfficialModeGuidance(
    val chipValue: String,
    val message: String,
    val state: OfficialModeGuidanceState,
)
