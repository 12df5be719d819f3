/*
 * Gate result saying whether walk-test validation may proceed, and why.
 */
package sg.elvinix.counter.edge

internal data class PreviewTrialValidationGate(
    val allowed: Boolean,
    val reason: String,
)
