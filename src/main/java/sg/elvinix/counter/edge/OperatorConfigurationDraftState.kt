/*
 * Records whether operator configuration edits are unsaved or need a retest, along with a title
 * and detail for display.
 */
package sg.elvinix.counter.edge

internal data class OperatorConfigurationDraftState(
    val hasUnsavedChanges: Boolean,
    val requiresRetest: Boolean,
    val title: String,
    val detail: String,
) {
    companion object {
        /**
         * The baseline state, with no unsaved changes and no retest required.
         */
        val Clean = OperatorConfigurationDraftState(
            hasUnsavedChanges = false,
            requiresRetest = false,
            title = "",
            detail = "",
        )
    }
}
