/*
 * Picks the next step for clearing gate blockers from the gate's box and track counts and the
 * current setup state. The branches are checked in order, and the first match wins.
 */
package sg.elvinix.counter.edge

internal object GateBlockerGuidancePolicy {
    fun evaluate(
        gateBoxes: Int,
        gateTracks: Int,
        zoneRecommendation: DetectionZoneRecommendation,
        liveCalibrationMode: Boolean,
        calibrationHasChanges: Boolean,
        strictAiActive: Boolean = false
    ): GateBlockerGuidance? {
        // With no boxes and no tracks there is nothing to clear, so no guidance is given.
        if (gateBoxes <= 0 && gateTracks <= 0) return null
        return when {
            // Unsaved calibration takes priority over every other step, so the QA rerun checks the
            // saved setup.
            calibrationHasChanges -> GateBlockerGuidance(
                title = "Save changes first",
                message = "Gate still has blockers. Save calibration before rerunning Empty Gate QA.",
                primaryAction = GateBlockerAction.SaveCalibration
            )
            zoneRecommendation.changed -> GateBlockerGuidance(
                title = "Step 1: Apply zone fix",
                message = "Background detections can be excluded automatically. " +
                    "Apply the suggested zone, then rerun Empty Gate QA.",
                primaryAction = GateBlockerAction.ApplySuggestedZone
            )
            // Strict AI is suggested only for boxes; tracks alone skip it. For example, gateBoxes
            // 0, gateTracks 2, no zone change and live calibration off fall through to
            // CalibrateLive.
            gateBoxes > 0 && !strictAiActive -> GateBlockerGuidance(
                title = "Step 1: Apply Strict AI",
                message = "Gate has false detections. " +
                    "Apply Strict AI, wait for preview to reload, then rerun Empty Gate QA.",
                primaryAction = GateBlockerAction.ApplyStrictAi
            )
            !liveCalibrationMode -> GateBlockerGuidance(
                title = "Step 2: Calibrate Live",
                message = "Strict AI did not clear the gate. " +
                "Enter live calibration and move the yellow line or cyan zone away from screens, reflections, posters, and door edges.",
                primaryAction = GateBlockerAction.CalibrateLive
            )
            else -> GateBlockerGuidance(
                title = "Step 3: Recheck Gate",
                message = "Move the yellow line or cyan zone until boxes and tracks disappear, then rerun Empty Gate QA.",
                primaryAction = GateBlockerAction.RecheckGate
            )
        }
    }
}
