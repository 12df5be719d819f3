/*
 * Decides whether a walk test can be validated now. It checks the gate conditions in a fixed order
 * and returns the message of the first one that fails, or an allowed result when all of them pass.
 */
package sg.elvinix.counter.edge

internal object PreviewTrialValidationGatePolicy {
    fun evaluate(input: PreviewTrialValidationGateInput): PreviewTrialValidationGate {
        return when {
            !input.emptySceneValidated -> blocked(
                "Empty Gate QA must pass before the walk test can be validated",
            )
            !input.gateStats.available -> blocked(
                "Waiting for fresh gate overlay before validating the walk test",
            )
            !GateTelemetryFreshnessPolicy.isFresh(input.gateStats) -> blocked(
                "Gate overlay is stale; wait for live camera updates before validating the walk test",
            )
            // Any track, stable or not, blocks validation. Tracks are checked before raw boxes, so
            // occupancy is reported before false detections.
            input.gateStats.stableTracks > 0 || input.gateStats.tracks > 0 -> blocked(
                "Gate is not clear enough to validate the walk test",
            )
            input.gateStats.boxes > 0 -> blocked(
                "False detections remain near the count gate",
            )
            else -> PreviewTrialValidationGate(
                allowed = true,
                reason = "Gate clear for walk-test validation",
            )
        }
    }

    /**
     * Builds a refusal that carries the given message.
     */
    private fun blocked(reason: String): PreviewTrialValidationGate =
        PreviewTrialValidationGate(allowed = false, reason = reason)
}
