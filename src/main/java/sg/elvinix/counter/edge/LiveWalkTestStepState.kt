/*
 * State of one walk-test step, or of the whole test.
 */
package sg.elvinix.counter.edge

enum class LiveWalkTestStepState {
    Done,
    Active,
    Waiting,
    Blocked,
}
