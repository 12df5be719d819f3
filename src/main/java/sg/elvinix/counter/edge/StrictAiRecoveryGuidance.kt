/*
 * Immutable title, message and state for one recovery guidance item.
 */
package sg.elvinix.counter.edge

internal data class StrictAiRecoveryGuidance(
    val title: String,
    val message: String,
    val state: StrictAiRecoveryGuidanceState
)
