/*
 * Two-value enum naming a direction, IN or OUT, with no behaviour.
 */
package sg.elvinix.counter.edge

enum class Direction {
    IN,
    OUT
}
