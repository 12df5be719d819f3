/*
 * Bundles a report title, next action, go-live permission and its checks.
 */
package sg.elvinix.counter.edge

data class CommissioningReport(
    val title: String,
    val nextAction: String,
    val canRequestGoLive: Boolean,
    val checks: List<CommissioningReportCheck>,
)
