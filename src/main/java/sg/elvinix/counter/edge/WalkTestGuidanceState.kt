/*
 * Tags each guidance with its kind.
 */
package sg.elvinix.counter.edge

enum class WalkTestGuidanceState {
    Wait,
    Action,
    Blocked,
    Complete,
}
