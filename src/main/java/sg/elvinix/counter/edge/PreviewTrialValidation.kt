/*
 * Records walk-test observations in both directions, with their timestamps.
 */
package sg.elvinix.counter.edge

data class PreviewTrialValidation(
    val inObserved: Boolean = false,
    val outObserved: Boolean = false,
    val completedAt: String = "",
    val lastObservedAt: String = "",
    val emptySceneValidatedAt: String = "",
) {
    val validated: Boolean get() = inObserved && outObserved && completedAt.isNotBlank()

    /**
     * Clears completedAt unless both directions were observed, so validated cannot hold on partial
     * observations.
     */
    fun normalized(): PreviewTrialValidation = copy(
        completedAt = completedAt.takeIf { inObserved && outObserved }.orEmpty(),
    )
}
