/*
 * Picks one overlay hint from a fixed priority ladder: count-line validity, telemetry freshness,
 * unsaved calibration, gate blockers, Empty Gate QA, walk test, then ready for soak. Each step
 * returns as soon as it applies, so the operator only ever sees the first unmet condition. Gate
 * blocker and walk-test guidance come from GateBlockerGuidancePolicy and WalkTestGuidancePolicy,
 * and their results are mapped onto this file's severity scale. Freshness text and the gate
 * box/track figures are formatted by GateTelemetryFreshnessPolicy and GateCountTextPolicy.
 */
package sg.elvinix.counter.edge

/**
 * Combines calibration, AI gate telemetry and walk-test state into one live overlay hint.
 */
object LiveOverlayInstructionPolicy {
    fun evaluate(
        status: RuntimeStatus,
        zoneRecommendation: DetectionZoneRecommendation,
        liveCalibrationMode: Boolean,
        calibrationHasChanges: Boolean,
        strictAiActive: Boolean
    ): LiveOverlayInstruction {
        // An invalid count line outranks everything else, including stale telemetry; the runtime's
        // own message is shown unless it is blank.
        if (!status.countingCalibrationValid) {
            return instruction(
                title = "Fix count line",
                detail = status.countingCalibrationMessage.ifBlank {
                    "Line must span the doorway with IN arrow across the crossing path."
                },
                severity = LiveOverlayInstructionSeverity.Blocked
            )
        }

        // Freshness is checked before any blocker or QA step so those steps never act on outdated
        // empty-gate box and track counts.
        if (!GateTelemetryFreshnessPolicy.isFresh(status)) {
            return instruction(
                title = "Waiting for overlay",
                detail = GateTelemetryFreshnessPolicy.statusText(status.emptyGateOverlayAgeMs),
                severity = LiveOverlayInstructionSeverity.Wait
            )
        }

        // Unsaved drafts are caught here, which is why the blocker check below gets
        // calibrationHasChanges = false.
        if (calibrationHasChanges) {
            return instruction(
                title = "Save calibration",
                detail = "Draft line/zone is not active until saved.",
                severity = LiveOverlayInstructionSeverity.Blocked
            )
        }

        // Only the empty-gate box and track counts come from the status; a null result means no
        // blocker and lets the QA steps run.
        val gateBlocker = GateBlockerGuidancePolicy.evaluate(
            gateBoxes = status.emptyGateBoxCount,
            gateTracks = status.emptyGateTrackCount,
            zoneRecommendation = zoneRecommendation,
            liveCalibrationMode = liveCalibrationMode,
            calibrationHasChanges = false,
            strictAiActive = strictAiActive
        )
        if (gateBlocker != null) {
            // The when has no else branch, so every new GateBlockerAction value needs a case here.
            return when (gateBlocker.primaryAction) {
                // Zone and recheck fixes are Check, while Strict AI, moving the gate and saving
                // are Blocked.
                GateBlockerAction.ApplySuggestedZone -> instruction(
                    title = "Apply zone fix",
                    detail = "Suggested cyan zone excludes background detections.",
                    severity = LiveOverlayInstructionSeverity.Check
                )
                GateBlockerAction.ApplyStrictAi -> instruction(
                    title = "Use Strict AI",
                    detail = "Gate sees ${gateMetric(status)}; reduce false detections.",
                    severity = LiveOverlayInstructionSeverity.Blocked
                )
                GateBlockerAction.CalibrateLive -> instruction(
                    title = "Move gate",
                    detail = "Shift yellow line/cyan zone away from fixed objects.",
                    severity = LiveOverlayInstructionSeverity.Blocked
                )
                // Uses the same title as the earlier unsaved-draft step but a shorter detail tied
                // to QA.
                GateBlockerAction.SaveCalibration -> instruction(
                    title = "Save calibration",
                    detail = "Save changes before QA.",
                    severity = LiveOverlayInstructionSeverity.Blocked
                )
                // The title changes with live calibration mode; the detail is the same in both
                // modes.
                GateBlockerAction.RecheckGate -> instruction(
                    title = if (liveCalibrationMode) "Clear yellow gate" else "Recheck gate",
                    detail = "Move line/zone until boxes and tracks disappear.",
                    severity = LiveOverlayInstructionSeverity.Check
                )
            }
        }

        // A clear gate that has not yet passed Empty Gate QA is reported as Ok: nothing is wrong,
        // the step is only pending.
        if (!status.emptySceneValidated) {
            return instruction(
                title = "Gate clear",
                detail = "Tap Empty Gate QA before walk test.",
                severity = LiveOverlayInstructionSeverity.Ok
            )
        }

        if (!status.previewTrialValidated) {
            // Walk-test states map one to one onto overlay severities, with Action becoming Check.
            val walkTest = WalkTestGuidancePolicy.evaluate(status)
            return instruction(
                title = walkTest.title,
                detail = walkTest.message,
                severity = when (walkTest.state) {
                    WalkTestGuidanceState.Complete -> LiveOverlayInstructionSeverity.Ok
                    WalkTestGuidanceState.Action -> LiveOverlayInstructionSeverity.Check
                    WalkTestGuidanceState.Wait -> LiveOverlayInstructionSeverity.Wait
                    WalkTestGuidanceState.Blocked -> LiveOverlayInstructionSeverity.Blocked
                }
            )
        }

        // Reached only when calibration, telemetry, gate and both QA steps have all passed.
        return instruction(
            title = "Ready for soak",
            detail = "Keep Preview running for the 5-minute stability check.",
            severity = LiveOverlayInstructionSeverity.Ok
        )
    }

    /**
     * Used only in the Strict AI message to show the box and track counts the empty gate reports.
     */
    private fun gateMetric(status: RuntimeStatus): String {
        return GateCountTextPolicy.format(
            boxes = status.emptyGateBoxCount,
            tracks = status.emptyGateTrackCount
        )
    }

    private fun instruction(
        title: String,
        detail: String,
        severity: LiveOverlayInstructionSeverity
    ): LiveOverlayInstruction = LiveOverlayInstruction(
        title = title,
        detail = detail,
        severity = severity
    )
}
