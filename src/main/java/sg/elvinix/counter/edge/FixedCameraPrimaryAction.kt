/*
 * Pairs button text with the action kind chosen by the primary-action policy.
 */
package sg.elvinix.counter.edge

data class FixedCameraPrimaryAction(
    val label: String,
    val kind: FixedCameraPrimaryActionKind,
)
