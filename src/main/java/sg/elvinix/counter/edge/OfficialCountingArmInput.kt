/*
 * Bundles the configuration, token, commissioning, warmup, runtime stability, recovery and
 * engine/API readiness values into one immutable input for OfficialCountingArmPolicy.canArm to
 * evaluate.
 */
package sg.elvinix.counter.edge

data class OfficialCountingArmInput(
    val officialCountingEnabled: Boolean,
    val aiDetectionEnabled: Boolean,
    val tokenUsable: Boolean,
    val commissioningResetDone: Boolean,
    val emptySceneValidated: Boolean,
    val previewTrialValidated: Boolean,
    val countingCalibrationValid: Boolean,
    val countingWarmupRemainingSeconds: Int,
    val stableRuntimeMs: Long,
    val pipelineRecoveryNoticeActive: Boolean,
    val engineReady: Boolean,
    val apiReady: Boolean,
)
