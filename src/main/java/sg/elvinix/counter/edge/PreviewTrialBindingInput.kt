/*
 * Holds what is needed to check whether a preview trial still matches the current setup.
 */
package sg.elvinix.counter.edge

internal data class PreviewTrialBindingInput(
    val configurationMatches: Boolean,
    val emptySceneValidated: Boolean,
    val previewTrialEmptySceneValidatedAt: String,
    val currentEmptySceneValidatedAt: String,
)
