/*
 * Three outcomes an Empty Gate QA result can report.
 */
package sg.elvinix.counter.edge

enum class LiveEmptyGateQaResultState {
    Passed,
    Failed,
    Waiting,
}
