package sg.elvinix.counter.edge

/**
 * Decides whether official counting may arm.
 */
object OfficialCountingArmPolicy {
    /**
     * Arms only when the configuration, token, engine and client flags and the commissioning
     * steps (reset, Empty Gate QA, walk test, calibration) all pass and warmup is over. A single
     * failure keeps counting unarmed.
     */
    fun canArm(input: OfficialCountingArmInput): Boolean = input.officialCountingEnabled &&
        input.aiDetectionEnabled &&
        input.tokenUsable &&
        input.commissioningResetDone &&
        input.emptySceneValidated &&
        input.previewTrialValidated &&
        input.countingCalibrationValid &&
        input.countingWarmupRemainingSeconds == 0 &&
        input.engineReady &&
        input.apiReady
}
