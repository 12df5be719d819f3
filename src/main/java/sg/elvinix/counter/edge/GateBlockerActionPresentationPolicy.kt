/*
 * Decides whether a gate blocker step gets its own button. A step is hidden when the fixed-camera
 * primary action or live secondary action already offers it. ApplySuggestedZone always shows.
 */
package sg.elvinix.counter.edge

internal object GateBlockerActionPresentationPolicy {
    fun shouldShowButton(
        gateAction: GateBlockerAction,
        primaryActionKind: FixedCameraPrimaryActionKind,
        secondaryActionKind: LiveSecondaryActionKind
    ): Boolean = when (gateAction) {
        GateBlockerAction.ApplySuggestedZone -> true
        // Hidden if either the primary or the secondary action is already ApplyStrictAi.
        GateBlockerAction.ApplyStrictAi -> {
            primaryActionKind != FixedCameraPrimaryActionKind.ApplyStrictAi &&
                secondaryActionKind != LiveSecondaryActionKind.ApplyStrictAi
        }
        GateBlockerAction.CalibrateLive ->
            secondaryActionKind != LiveSecondaryActionKind.ToggleCalibration
        GateBlockerAction.SaveCalibration ->
            primaryActionKind != FixedCameraPrimaryActionKind.SaveCalibration
        GateBlockerAction.RecheckGate ->
            primaryActionKind != FixedCameraPrimaryActionKind.RunEmptyGateQa
    }
}
