/*
 * Builds the live runtime badge: the performance guidance level sets its state, and when that
 * state is Ok the commissioning report can refine the verdict text. The detail line always pairs
 * the tracking chip value with the given fps text.
 */
package sg.elvinix.counter.edge

/**
 * Converts runtime/tracker truth into a short operator badge.
 * Commissioning report, when available, supplies the strongest production verdict.
 */
object LiveRuntimeBadgePolicy {
    fun evaluate(
        trackingGuidance: FieldTrackingGuidance,
        runtimeGuidance: RuntimePerformanceGuidance,
        fpsText: String,
        report: CommissioningReport? = null
    ): LiveRuntimeBadge {
        // Only the exact strings "ok" and "blocked" are recognised; any other level becomes Check.
        val badgeState = when (runtimeGuidance.level) {
            "ok" -> LiveRuntimeBadgeState.Ok
            "blocked" -> LiveRuntimeBadgeState.Blocked
            else -> LiveRuntimeBadgeState.Check
        }
        val firstReportBlocker = report?.checks?.firstOrNull { !it.ok }
        // The report matters only when the state is Ok. Go-live approval gives "PROD OK";
        // otherwise the first failing check names the verdict, so a failing "Soak run" gives
        // "SOAK". With no report, or a report with no failing check, the verdict is "RUNTIME OK".
        val verdict = when {
            badgeState == LiveRuntimeBadgeState.Ok && report?.canRequestGoLive == true -> "PROD OK"
            badgeState == LiveRuntimeBadgeState.Ok && firstReportBlocker != null -> firstReportBlocker.verdictLabel()
            badgeState == LiveRuntimeBadgeState.Ok -> "RUNTIME OK"
            badgeState == LiveRuntimeBadgeState.Check -> "CHECK"
            badgeState == LiveRuntimeBadgeState.Blocked -> "STOP"
            else -> "CHECK"
        }
        return LiveRuntimeBadge(
            verdict = verdict,
            detail = "Track ${trackingGuidance.chipValue} / $fpsText fps",
            state = badgeState
        )
    }

    /**
     * Unknown labels map to "CHECK", so a renamed report check shows the generic verdict without
     * error.
     */
    private fun CommissioningReportCheck.verdictLabel(): String = when (label) {
        "Empty Gate QA" -> "GATE QA"
        "IN/OUT walk test" -> "WALK"
        "Count gate" -> "GATE"
        "Soak run" -> "SOAK"
        "Power" -> "POWER"
        "Storage" -> "STORAGE"
        "Backend token" -> "TOKEN"
        "Go-live reset" -> "RESET"
        else -> "CHECK"
    }
}
