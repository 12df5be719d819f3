/*
 * Turns runtime status, token availability and a commissioning report into a one-screen preflight
 * summary made of a title, a detail line, an overall state and five chips. The first failing
 * report check is the top blocker. Title and detail test the same conditions in the same order, so
 * they describe the same case. Chips find report checks by exact label, so these label strings
 * must match the report's check labels.
 */
package sg.elvinix.counter.edge

object EventPreflightPolicy {
    /**
     * Detail text is cut to this many characters, and a longer message loses its tail with no
     * ellipsis.
     */
    private const val MAX_DETAIL_LENGTH = 120

    /**
     * These chips only mean something while a preview runs, so when the service is stopped they
     * show Waiting whatever result was saved.
     */
    private val LIVE_PREVIEW_CHECKS = setOf("Count gate", "IN/OUT walk test", "Soak run")

    fun evaluate(
        status: RuntimeStatus,
        tokenUsable: Boolean,
        report: CommissioningReport
    ): EventPreflight {
        // Report order sets priority: the earliest failing check wins, or null when all pass or
        // the list is empty.
        val topBlocker = report.checks.firstOrNull { !it.ok }
        // Armed official counting wins even if the report cannot request go-live. Example: service
        // stopped but canRequestGoLive true gives Ready, not Waiting.
        val state = when {
            status.officialCountingEnabled && status.countingArmed -> EventPreflightState.Ready
            report.canRequestGoLive -> EventPreflightState.Ready
            !status.serviceRunning -> EventPreflightState.Waiting
            else -> EventPreflightState.Check
        }
        return EventPreflight(
            title = title(status, report, topBlocker),
            detail = detail(status, report, topBlocker),
            state = state,
            chips = listOf(
                chip("Camera", status, report, readyValue = "live"),
                chip("Gate", status, report, sourceLabel = "Count gate", readyValue = "clear"),
                chip("Walk", status, report, sourceLabel = "IN/OUT walk test", readyValue = "passed"),
                EventPreflightChip(
                    label = "SOZO Token",
                    value = if (tokenUsable) "saved" else "paste token",
                    state = if (tokenUsable) EventPreflightState.Ready else EventPreflightState.Check
                ),
                chip("Soak", status, report, sourceLabel = "Soak run", readyValue = "ready")
            )
        )
    }

    private fun title(
        status: RuntimeStatus,
        report: CommissioningReport,
        topBlocker: CommissioningReportCheck?
    ) = when {
        status.officialCountingEnabled && status.countingArmed -> "Live: official counting armed"
        report.canRequestGoLive -> "Ready: tap Go Live"
        !status.serviceRunning -> "Preview needed"
        // This is matched before the generic branch, so a failing token check gets its own wording
        // instead of its raw label.
        topBlocker?.label == "Backend token" -> "Warning: SOZO device token"
        topBlocker != null -> "Warning: ${topBlocker.label}"
        else -> "Checking setup"
    }

    private fun detail(
        status: RuntimeStatus,
        report: CommissioningReport,
        topBlocker: CommissioningReportCheck?
    ): String {
        val message = when {
            status.officialCountingEnabled && status.countingArmed ->
                "Leave mounted and powered; monitor first-hour diagnostics."
            report.canRequestGoLive ->
                "All required checks passed. Reset counts first if the venue is not empty."
            !status.serviceRunning ->
                "Tap Start Preview. Official uploads remain off during setup."
            topBlocker?.label == "Backend token" ->
                "Go Live is allowed now; paste the SOZO device token before relying on dashboard upload."
            // Example: blocker value "2 boxes" and next action "Clear gate" give "2 boxes. Clear
            // gate", before trimming.
            topBlocker != null -> "${topBlocker.value}. ${report.nextAction}"
            else -> report.nextAction
        }
        return message.take(MAX_DETAIL_LENGTH)
    }

    private fun chip(
        label: String,
        status: RuntimeStatus,
        report: CommissioningReport,
        sourceLabel: String = label,
        readyValue: String
    ): EventPreflightChip {
        // The first check whose label equals sourceLabel feeds the chip. No match gives value
        // "waiting" and state Waiting.
        val check = report.checks.firstOrNull { it.label == sourceLabel }
        val explicitlyStopped = !status.serviceRunning
        val value = when {
            check == null -> "waiting"
            // These stopped-service cases must precede check.ok, or a passed walk would show
            // readyValue instead of "saved pass".
            explicitlyStopped && sourceLabel == "Count gate" -> "needs live"
            explicitlyStopped && sourceLabel == "IN/OUT walk test" && check.ok -> "saved pass"
            check.ok -> readyValue
            else -> check.value
        }
        val state = when {
            check == null -> EventPreflightState.Waiting
            // Example: stopped service and a passing Soak run give value "ready" but state
            // Waiting. Camera is not in the set, so its state still follows check.ok.
            explicitlyStopped && sourceLabel in LIVE_PREVIEW_CHECKS -> EventPreflightState.Waiting
            check.ok -> EventPreflightState.Ready
            else -> EventPreflightState.Check
        }
        return EventPreflightChip(label, value, state)
    }
}
