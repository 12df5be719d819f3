/*
 * Builds a four-step setup path from runtime status plus token, reset and empty-scene results, and
 * marks the first unfinished step as active. The steps are preview, empty-gate QA, the IN/OUT walk
 * and go-live. Each step's detail names its most pressing next action by testing prerequisites in
 * priority order. Step ok flags are computed independently, so a later step can be ok while an
 * earlier one is not.
 */
package sg.elvinix.counter.edge

object EventSetupPathPolicy {
    fun evaluate(
        status: RuntimeStatus,
        tokenUsable: Boolean,
        commissioningResetDone: Boolean,
        emptySceneValidation: EmptySceneValidation
    ): EventSetupPath {
        val previewOk = status.serviceRunning && status.cameraBound
        val gateFresh = GateTelemetryFreshnessPolicy.isFresh(status)
        // gateClear only shapes the step 2 hint; that step's ok flag comes solely from the saved
        // empty-scene validation.
        val gateClear = previewOk && gateFresh &&
            status.emptyGateStatsAvailable &&
            status.emptyGateBoxCount == 0 &&
            status.emptyGateTrackCount == 0
        val emptyGateOk = emptySceneValidation.validated
        val walkOk = status.previewTrialValidated
        val liveOk = status.officialCountingEnabled && status.countingArmed
        val steps = listOf(
            EventSetupStep(
                label = "1",
                action = "Start Preview",
                detail = if (previewOk) "Camera live" else "Tap Start Preview",
                ok = previewOk
            ),
            EventSetupStep(
                label = "2",
                action = "Empty Gate QA",
                detail = when {
                    // A stored validation wins over live conditions, so a stopped preview can
                    // still read "Gate validated".
                    emptyGateOk -> "Gate validated"
                    !previewOk -> "Start preview first"
                    !gateFresh -> "Wait for overlay"
                    !gateClear -> "Clear gate or use Strict AI"
                    else -> "Tap Empty Gate QA"
                },
                ok = emptyGateOk
            ),
            EventSetupStep(
                label = "3",
                action = "Walk IN/OUT",
                detail = when {
                    walkOk -> "IN/OUT passed"
                    !emptyGateOk -> "Pass Empty Gate QA first"
                    // When only one direction has been seen, the hint points to the missing walk.
                    // When neither or both have been seen, the full instruction is shown.
                    status.previewTrialInObserved && !status.previewTrialOutObserved -> "Walk OUT next"
                    !status.previewTrialInObserved && status.previewTrialOutObserved -> "Walk IN next"
                    else -> "Walk IN then OUT"
                },
                ok = walkOk
            ),
            EventSetupStep(
                label = "4",
                action = "Go Live",
                detail = when {
                    liveOk -> "Official armed"
                    !walkOk -> "Finish walk test"
                    !tokenUsable -> "Enter device token"
                    !commissioningResetDone -> "Reset counts"
                    // Power is consulted only after the walk, token and reset conditions pass.
                    !ProductionPowerPolicy.evaluate(status).ok -> "Check power"
                    else -> "Enable Official"
                },
                ok = liveOk
            )
        )
        // The active step is the first one not ok. When every step is ok it is the last index, 3,
        // so it always stays in range. Example: ok, ok, not ok, not ok gives 2.
        return EventSetupPath(steps, steps.indexOfFirst { !it.ok }.takeIf { it >= 0 } ?: steps.lastIndex)
    }
}
