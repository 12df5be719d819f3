/*
 * Reduces runtime status and the commissioning report to one Go Live banner. The first matching
 * branch wins, and evaluate never returns Locked. Every action hint is cut to 120 characters.
 */
package sg.elvinix.counter.edge

internal object GoLiveBlockerPolicy {
    private const val MAX_ACTION_LENGTH = 120

    fun evaluate(status: RuntimeStatus, report: CommissioningReport): GoLiveBlocker = when {
        // Live requires both official counting and armed counting; either alone falls through to
        // the report.
        status.officialCountingEnabled && status.countingArmed -> blocker(
            title = "Go Live active",
            action = "Official events are enabled.",
            state = GoLiveBlockerState.Live
        )
        report.canRequestGoLive -> blocker(
            title = "Go Live ready",
            action = "Tap Go Live only after the entrance is clear.",
            state = GoLiveBlockerState.Ready
        )
        else -> {
            // Only the first failing check is reported. If none fails, the title is generic and
            // the action is the report's nextAction.
            val firstWarning = report.checks.firstOrNull { !it.ok }
            blocker(
                title = firstWarning?.let { "Go Live warning: ${it.label}" } ?: "Go Live allowed with warnings",
                action = firstWarning?.let(::actionFor) ?: report.nextAction,
                state = GoLiveBlockerState.Check
            )
        }
    }

    /**
     * Labels match exactly; "Power" and any unknown label show the check's own value.
     */
    private fun actionFor(check: CommissioningReportCheck): String = when (check.label) {
        "Camera" -> "Tap Start Preview and wait for Camera live."
        "Tracking" -> "Walk slowly through the doorway until tracks are stable."
        "Count gate" -> "Clear the yellow gate, use Strict AI, or Calibrate."
        "Empty Gate QA" -> "Clear the doorway and tap Empty Gate QA."
        "IN/OUT walk test" -> "Walk once IN and once OUT through the yellow gate."
        "Soak run" -> "Keep Preview running until the 5 minute soak completes."
        "Power" -> check.value
        "Storage" -> "Free storage before unattended counting."
        "AI inference" -> "Wait for AI to load, or restart Preview if it stays blocked."
        "Backend token" -> "Paste and save the real ACME device token."
        "Go-live reset" -> "Tap Reset Counts before enabling official mode."
        else -> check.value
    }

    private fun blocker(
        title: String,
        action: String,
        state: GoLiveBlockerState
    ): GoLiveBlocker = GoLiveBlocker(
        title = title,
        action = action.take(MAX_ACTION_LENGTH),
        state = state
    )
}
