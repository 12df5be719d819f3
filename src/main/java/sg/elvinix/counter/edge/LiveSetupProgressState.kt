/*
 * Display state of one setup step: finished, current, or still pending.
 */
package sg.elvinix.counter.edge

enum class LiveSetupProgressState {
    Done,
    Active,
    Waiting,
}
