/*
 * Ten named values covering line ends, direction, line, zone corners, zone move and none.
 */
package sg.elvinix.counter.edge

internal enum class LineHandle {
    START,
    END,
    DIRECTION,
    LINE,
    ZONE_TOP_LEFT,
    ZONE_TOP_RIGHT,
    ZONE_BOTTOM_LEFT,
    ZONE_BOTTOM_RIGHT,
    ZONE_MOVE,
    NONE
}
