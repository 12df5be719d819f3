/*
 * Immutable record pairing a change flag with summary, saved and current text.
 */
package sg.elvinix.counter.edge

data class CalibrationDraftState(
    val hasChanges: Boolean,
    val summary: String,
    val saved: String,
    val current: String,
)
