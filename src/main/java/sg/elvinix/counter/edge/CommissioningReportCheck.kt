/*
 * Holds one report row: label, displayed value and pass flag.
 */
package sg.elvinix.counter.edge

data class CommissioningReportCheck(
    val label: String,
    val value: String,
    val ok: Boolean,
)
