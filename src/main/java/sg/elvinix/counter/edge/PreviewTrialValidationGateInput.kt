/*
 * Walk-test gate inputs: the empty-scene status plus the current gate telemetry.
 */
package sg.elvinix.counter.edge

internal data class PreviewTrialValidationGateInput(
    val emptySceneValidated: Boolean,
    val gateStats: EmptySceneGateStats,
)
