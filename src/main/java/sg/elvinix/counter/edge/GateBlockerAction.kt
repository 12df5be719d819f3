/*
 * Lists the steps offered for clearing detections at the count gate.
 */
package sg.elvinix.counter.edge

internal enum class GateBlockerAction {
    ApplySuggestedZone,
    ApplyStrictAi,
    CalibrateLive,
    SaveCalibration,
    RecheckGate
}
