/*
 * Holds a title, a message and the step suggested for gate blockers.
 */
package sg.elvinix.counter.edge

internal data class GateBlockerGuidance(
    val title: String,
    val message: String,
    val primaryAction: GateBlockerAction
)
