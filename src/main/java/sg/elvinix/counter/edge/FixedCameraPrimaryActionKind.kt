/*
 * The six actions the fixed-camera primary-action policy can pick.
 */
package sg.elvinix.counter.edge

enum class FixedCameraPrimaryActionKind {
    SaveCalibration,
    ApplySensitiveAi,
    ApplyStrictAi,
    RunEmptyGateQa,
    ResetWalkTest,
    RunFinalQa,
}
