/*
 * Holds one checklist row: a label, its detail text and a pass flag.
 */
package sg.elvinix.counter.edge

data class CommissioningChecklistStep(
    val label: String,
    val detail: String,
    val ok: Boolean,
)
