/*
 * Handle choices passed to the hint policy, where None yields the inactive general hint.
 */
package sg.elvinix.counter.edge

enum class CalibrationHandleTarget {
    Start,
    End,
    Direction,
    Line,
    ZoneCorner,
    ZoneMove,
    None,
}
