/*
 * Picks the secondary live-view button from the runtime guidance action, the calibration flag and
 * the optional primary action kind. Whenever no AI switch applies, it falls back to a calibration
 * toggle.
 */
package sg.elvinix.counter.edge

object LiveSecondaryActionPolicy {
    fun evaluate(
        runtimeGuidance: RuntimePerformanceGuidance,
        liveCalibrationMode: Boolean,
        primaryActionKind: FixedCameraPrimaryActionKind? = null,
    ): LiveSecondaryAction =
        when (runtimeGuidance.action) {
            RuntimePerformanceAction.APPLY_FAST_AI -> {
                LiveSecondaryAction(
                    label = "Fast AI",
                    kind = LiveSecondaryActionKind.ApplyFastAi,
                )
            }
            RuntimePerformanceAction.APPLY_STRICT_AI -> {
                // Avoids offering Strict AI twice. When the primary action already applies it, the
                // secondary slot reverts to the calibration toggle.
                if (primaryActionKind == FixedCameraPrimaryActionKind.ApplyStrictAi) {
                    calibrationAction(liveCalibrationMode)
                } else {
                    LiveSecondaryAction(
                        label = "Strict AI",
                        kind = LiveSecondaryActionKind.ApplyStrictAi,
                    )
                }
            }
            else -> {
                calibrationAction(liveCalibrationMode)
            }
        }

    /**
     * The label flips with the current mode, so the same kind both starts and ends live
     * calibration.
     */
    private fun calibrationAction(liveCalibrationMode: Boolean): LiveSecondaryAction =
        LiveSecondaryAction(
            label = if (liveCalibrationMode) "Done Calibrating" else "Calibrate Live",
            kind = LiveSecondaryActionKind.ToggleCalibration,
        )
}
