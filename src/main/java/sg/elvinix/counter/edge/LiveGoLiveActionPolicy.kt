/*
 * Decides the Go Live button from runtime status and the commissioning report. It is disabled only
 * when official counting is both enabled and armed. Otherwise it stays enabled, and the detail
 * warns about the first failing check in report order, or says forced live is allowed when none
 * fails.
 */
package sg.elvinix.counter.edge

object LiveGoLiveActionPolicy {
    fun evaluate(
        status: RuntimeStatus,
        report: CommissioningReport,
    ): LiveGoLiveAction {
        if (status.officialCountingEnabled && status.countingArmed) {
            return LiveGoLiveAction(
                label = "Live Armed",
                enabled = false,
                detail = "official counting active"
            )
        }
        if (report.canRequestGoLive) {
            return LiveGoLiveAction(
                label = "Go Live",
                enabled = true,
                detail = "all checks passed"
            )
        }
        val blocker = report.checks.firstOrNull { !it.ok }
        return LiveGoLiveAction(
            label = "Go Live",
            enabled = true,
            detail = blocker?.let { "warning: ${it.operatorDetail()}" } ?: "forced live allowed"
        )
    }

    /**
     * The Backend token check shows a setup instruction in place of its value.
     */
    private fun CommissioningReportCheck.operatorDetail(): String =
        if (label == "Backend token") {
            "SOZO device token: paste and save token"
        } else {
            "$label: $value"
        }
}
