/*
 * Title, message and state for one walk-test instruction.
 */
package sg.elvinix.counter.edge

data class WalkTestGuidance(
    val title: String,
    val message: String,
    val state: WalkTestGuidanceState,
)
