/*
 * The five states a count gate summary can report, Confirmed through Disabled.
 */
package sg.elvinix.counter.edge

enum class CountGateControlState {
    Confirmed,
    Waiting,
    Check,
    Blocked,
    Disabled
}
