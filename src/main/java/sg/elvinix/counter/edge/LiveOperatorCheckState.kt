/*
 * Lists the four states a live operator check row can take.
 */
package sg.elvinix.counter.edge

enum class LiveOperatorCheckState {
    Good,
    Wait,
    Check,
    Blocked
}
