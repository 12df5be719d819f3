/*
 * Lists the four overlay severities, from Ok to Blocked.
 */
package sg.elvinix.counter.edge

enum class LiveOverlayInstructionSeverity {
    Ok,
    Wait,
    Check,
    Blocked
}
