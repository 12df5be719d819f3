/*
 * Maps a RuntimeStatus snapshot to one FieldTrackingGuidance for the person commissioning the
 * gate. Checks run in a fixed order and the first match wins: camera off, tracks seen before
 * empty-scene validation, repeated duplicate-start suppression, then the tracking health status
 * string. So an "ok" health status still shows "Camera off" if the camera is not bound. An unknown
 * health string falls through to a generic Check that uses the string itself as chip text.
 */
package sg.elvinix.counter.edge

object FieldTrackingGuidancePolicy {
    /**
     * Three or more recently suppressed duplicate starts trigger the warning; two do not.
     */
    private const val DUPLICATE_SUPPRESSION_WARNING_THRESHOLD = 3

    fun evaluate(status: RuntimeStatus): FieldTrackingGuidance {
        // Either flag being false overrides everything below, including any health status.
        if (!status.serviceRunning || !status.cameraBound) {
            return guidance(
                title = "Camera off",
                chipValue = "Start",
                message = "Start Preview to check detection and tracking.",
                state = FieldTrackingGuidanceState.Wait,
            )
        }
        // Live tracks seen before the empty gate is validated ask for QA first. This check comes
        // ahead of the duplicate and health checks.
        if (!status.emptySceneValidated && status.activeTracks > 0) {
            return guidance(
                title = "Tracking visible",
                chipValue = "IDs seen",
                message = "Tracks are forming. Run Empty Gate QA before using them for the IN/OUT walk test.",
                state = FieldTrackingGuidanceState.Check,
            )
        }
        // Checked before the health status, so even an "ok" status shows this warning while
        // suppressions are high.
        if (status.recentDuplicateStartsSuppressed >= DUPLICATE_SUPPRESSION_WARNING_THRESHOLD) {
            return guidance(
                title = "IDs nearly splitting",
                chipValue = "Check IDs",
                message = "Duplicate IDs are being suppressed. Improve lighting/mounting or keep one person centered in the cyan zone.",
                state = FieldTrackingGuidanceState.Check,
            )
        }
        // The match is exact and case sensitive. Any value not listed, including a blank one,
        // reaches else, where a blank value shows "Check".
        return when (status.trackingHealthStatus) {
            "idle" -> guidance(
                title = "Gate clear",
                chipValue = "Ready",
                message = "No active tracks now. Ask one person to walk through the gate.",
                state = FieldTrackingGuidanceState.Good,
            )
            "acquiring", "warming" -> guidance(
                title = "Tracking warming up",
                chipValue = "Acquiring",
                message = "Hold the scene steady for a few seconds until IDs become stable.",
                state = FieldTrackingGuidanceState.Wait,
            )
            "ok" -> guidance(
                title = "Tracking stable",
                chipValue = status.stableTrackingChipValue(),
                message = "IDs are stable enough for the IN/OUT walk test.",
                state = FieldTrackingGuidanceState.Good,
            )
            "unstable" -> guidance(
                title = "IDs resetting",
                chipValue = "Unstable",
                message = "IDs are restarting instead of following people. Test with one person, reduce glare, and avoid crossing at the frame edge.",
                state = FieldTrackingGuidanceState.Check,
            )
            "intermittent" -> guidance(
                title = "Tracking intermittent",
                chipValue = "Intermittent",
                message = "Detections are being missed (${status.recentTrackMissRate.asPercent()} miss). Improve lighting or switch to Sensitive AI.",
                state = FieldTrackingGuidanceState.Check,
            )
            "choppy" -> guidance(
                title = "Tracking choppy",
                chipValue = "Choppy",
                message = "Tracks are dropping too often (${status.recentTrackDropRate.asPercent()} drop). Improve mounting, lighting, and use one-person walk tests.",
                state = FieldTrackingGuidanceState.Blocked,
            )
            "no-detections" -> guidance(
                title = "No person detected",
                chipValue = "No person",
                message = "Stand inside the cyan zone. If still empty, improve lighting or use Sensitive AI.",
                state = FieldTrackingGuidanceState.Check,
            )
            "no-tracks" -> guidance(
                title = "Detection not tracking",
                chipValue = "No IDs",
                message = "People are detected but IDs are not forming. Use Sensitive AI and keep the person fully visible.",
                state = FieldTrackingGuidanceState.Check,
            )
            "detector-error" -> guidance(
                title = "AI error",
                chipValue = "Error",
                message = status.trackingHealthMessage.ifBlank {
                    "Restart Preview. Export a support bundle if the error returns."
                },
                state = FieldTrackingGuidanceState.Blocked,
            )
            "disabled" -> guidance(
                title = "AI disabled",
                chipValue = "Off",
                message = "Enable AI detection before commissioning.",
                state = FieldTrackingGuidanceState.Blocked,
            )
            else -> guidance(
                title = "Tracking check",
                chipValue = status.trackingHealthStatus.ifBlank { "Check" },
                message = status.trackingHealthMessage.ifBlank {
                    "Watch the live overlay and verify IDs follow one person smoothly."
                },
                state = FieldTrackingGuidanceState.Check,
            )
        }
    }

    /**
     * With no recent tracking frames the rate is left out. Otherwise a match rate of 0.873 gives
     * "Stable 87%".
     */
    private fun RuntimeStatus.stableTrackingChipValue(): String =
        if (recentTrackingFrames <= 0) "Stable" else "Stable ${recentTrackMatchRate.asPercent()}"

    private fun guidance(
        title: String,
        chipValue: String,
        message: String,
        state: FieldTrackingGuidanceState,
    ): FieldTrackingGuidance = FieldTrackingGuidance(
        title = title,
        chipValue = chipValue,
        message = message,
        state = state,
    )

    /**
     * Clamps to the range 0 to 1, then truncates. For example, 0.456 gives "45%", 1.2 gives "100%"
     * and -0.1 gives "0%".
     */
    private fun Double.asPercent(): String =
        "${(coerceIn(0.0, 1.0) * 100.0).toInt()}%"
}
