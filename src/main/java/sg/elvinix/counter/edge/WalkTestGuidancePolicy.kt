/*
 * Turns a runtime status snapshot into one walk-test instruction by testing conditions in a fixed
 * priority order and returning the first match. The service must be running with preview counting
 * on, the gate must be clear, and empty-scene QA must be validated before any walking step is
 * suggested. A validated trial ends the flow. Reordering the checks changes which message wins
 * when several conditions hold at once.
 */
package sg.elvinix.counter.edge

object WalkTestGuidancePolicy {
    fun evaluate(status: RuntimeStatus): WalkTestGuidance {
        if (!status.serviceRunning || !status.previewCountingEnabled) {
            return WalkTestGuidance(
                title = "Start preview",
                message = "Start Preview before running the IN/OUT walk test.",
                state = WalkTestGuidanceState.Wait,
            )
        }
        // The gate blocks only when stats are available. Without stats, the flow moves on to the
        // validation check.
        if (status.emptyGateStatsAvailable && (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0)) {
            return WalkTestGuidance(
                title = "Clear gate",
                message = "Clear the yellow gate, then rerun Empty Gate QA.",
                state = WalkTestGuidanceState.Blocked,
            )
        }
        if (!status.emptySceneValidated) {
            return WalkTestGuidance(
                title = "Empty Gate QA",
                message = "Run Empty Gate QA before the walk test.",
                state = WalkTestGuidanceState.Action,
            )
        }
        // This check comes before the IN/OUT flags, so a validated trial reports Complete whatever
        // those flags say.
        if (status.previewTrialValidated) {
            return WalkTestGuidance(
                title = "Final QA next",
                message = "IN and OUT passed. Run Final QA before go-live.",
                state = WalkTestGuidanceState.Complete,
            )
        }
        // This must stay above the next check, which would otherwise catch the OUT-first case with
        // generic wording.
        if (status.previewTrialOutObserved && !status.previewTrialInObserved) {
            return WalkTestGuidance(
                title = "Walk IN next",
                message = "OUT passed first. Send one clean IN walk through the same yellow gate.",
                state = WalkTestGuidanceState.Action,
            )
        }
        if (!status.previewTrialInObserved) {
            return WalkTestGuidance(
                title = "Walk IN first",
                message = "Send one person through the yellow gate in the IN direction.",
                state = WalkTestGuidanceState.Action,
            )
        }
        if (!status.previewTrialOutObserved) {
            return WalkTestGuidance(
                title = "Walk OUT next",
                message = "IN passed. Send the same clean walk back in the OUT direction.",
                state = WalkTestGuidanceState.Action,
            )
        }
        // This is reached only when both IN and OUT were seen but the trial is not yet validated.
        return WalkTestGuidance(
            title = "Waiting",
            message = "Waiting for preview count confirmation.",
            state = WalkTestGuidanceState.Wait,
        )
    }
}
