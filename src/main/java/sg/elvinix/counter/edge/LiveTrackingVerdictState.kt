/*
 * Severity of a tracking verdict, from healthy through waiting to blocked.
 */
package sg.elvinix.counter.edge

enum class LiveTrackingVerdictState {
    Good,
    Wait,
    Check,
    Blocked,
}
