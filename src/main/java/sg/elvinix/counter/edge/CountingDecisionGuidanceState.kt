/*
 * Severity of a hint: confirmed, waiting, retry the walk, or fix setup.
 */
package sg.elvinix.counter.edge

enum class CountingDecisionGuidanceState {
    Ok,
    Wait,
    Check,
    Blocked,
}
