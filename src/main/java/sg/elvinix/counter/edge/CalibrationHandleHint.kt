/*
 * Immutable record of a title, detail text and active flag for display.
 */
package sg.elvinix.counter.edge

data class CalibrationHandleHint(
    val title: String,
    val detail: String,
    val active: Boolean,
)
