/*
 * Four states a LiveApplianceVerdict can report, from Ok to Blocked.
 */
package sg.elvinix.counter.edge

enum class LiveApplianceVerdictState {
    Ok,
    Wait,
    Check,
    Blocked,
}
