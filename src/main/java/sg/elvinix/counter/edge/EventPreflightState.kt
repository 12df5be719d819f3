/*
 * Shared status scale for preflight summaries and their chips.
 */
package sg.elvinix.counter.edge

enum class EventPreflightState {
    Ready,
    Check,
    Waiting,
    Blocked
}
