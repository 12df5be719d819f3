/*
 * Turns runtime status and a commissioning report into a four-step setup tracker and one guidance
 * sentence. evaluate derives readiness flags from named report checks, picks the first unmet step
 * as active, and marks each step Done, Active or Waiting. activeText then chooses the message,
 * giving armed and go-live-ready states priority over the per-step hints.
 */
package sg.elvinix.counter.edge

object LiveSetupProgressPolicy {
    fun evaluate(
        status: RuntimeStatus,
        report: CommissioningReport,
    ): LiveSetupProgress {
        val previewReady = report.ok("Camera") && report.ok("AI inference")
        val gateReady = report.ok("Count gate") && report.ok("Empty Gate QA")
        val walkReady = report.ok("IN/OUT walk test")
        val liveArmed = status.officialCountingEnabled && status.countingArmed
        val reportReady = report.canRequestGoLive

        // Steps are checked in order, so a later check passing does not skip an earlier unmet one.
        // Once the first three pass, the active step is 3 in both remaining branches.
        val activeStep =
            when {
                !previewReady -> 0
                !gateReady -> 1
                !walkReady -> 2
                reportReady || liveArmed -> 3
                else -> 3
            }

        val labels = listOf("Preview", "Gate QA", "Walk", "Go Live")
        val states = listOf(previewReady, gateReady, walkReady, liveArmed)
        val steps =
            labels.mapIndexed { index, label ->
                val state =
                    when {
                        // Done wins over Active, so a passed step shows Done even when it is not
                        // reached in order. For example, walkReady while gateReady fails still
                        // marks Walk as Done, and Go Live shows Done when liveArmed is true.
                        states[index] -> LiveSetupProgressState.Done
                        index == activeStep -> LiveSetupProgressState.Active
                        else -> LiveSetupProgressState.Waiting
                    }
                LiveSetupProgressStep(label = label, state = state)
            }

        return LiveSetupProgress(
            steps = steps,
            activeText = activeText(activeStep, liveArmed, reportReady, report),
        )
    }

    /**
     * At step 3 with neither arming nor go-live readiness, it reports the first failing check as
     * "label: value". If no check fails, it uses the report's nextAction.
     */
    private fun activeText(
        activeStep: Int,
        liveArmed: Boolean,
        reportReady: Boolean,
        report: CommissioningReport,
    ): String =
        when {
            liveArmed -> "Official counting is armed"
            reportReady -> "Ready: tap Go Live"
            activeStep == 0 -> "Start Preview and wait for camera plus AI"
            activeStep == 1 -> gateText(report)
            activeStep == 2 -> "Walk through once IN and once OUT"
            else -> report.firstFailed()?.let { "${it.label}: ${it.value}" } ?: report.nextAction
        }

    private fun gateText(report: CommissioningReport): String {
        val countGate = report.check("Count gate")
        val emptyGate = report.check("Empty Gate QA")
        return when {
            countGate != null && !countGate.ok -> "Clear the yellow gate: ${countGate.value}"
            emptyGate != null && !emptyGate.ok -> "Run Empty Gate QA"
            else -> "Finish gate QA"
        }
    }

    /**
     * An absent check counts as not ok, and with duplicate labels only the first match is read.
     */
    private fun CommissioningReport.ok(label: String): Boolean =
        checks.firstOrNull { it.label == label }?.ok == true

    private fun CommissioningReport.check(label: String): CommissioningReportCheck? =
        checks.firstOrNull { it.label == label }

    private fun CommissioningReport.firstFailed(): CommissioningReportCheck? =
        checks.firstOrNull { !it.ok }
}
