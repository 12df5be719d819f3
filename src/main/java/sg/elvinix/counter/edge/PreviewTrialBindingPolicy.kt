/*
 * A preview trial stays bound only if the configuration matches, the empty scene is validated, and
 * both empty-scene timestamps are equal and non-blank.
 */
package sg.elvinix.counter.edge

internal object PreviewTrialBindingPolicy {
    fun valid(input: PreviewTrialBindingInput): Boolean =
        input.configurationMatches &&
            input.emptySceneValidated &&
            input.previewTrialEmptySceneValidatedAt.isNotBlank() &&
            input.previewTrialEmptySceneValidatedAt == input.currentEmptySceneValidatedAt
}
