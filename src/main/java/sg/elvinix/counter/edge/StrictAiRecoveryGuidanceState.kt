/*
 * Severity of a recovery guidance item, as assigned by the guidance policy.
 */
package sg.elvinix.counter.edge

internal enum class StrictAiRecoveryGuidanceState {
    Idle,
    Action,
    Waiting,
    Blocked
}
