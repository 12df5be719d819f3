/*
 * Bundles an action's label, status text, state, enabled flag and kind.
 */
package sg.elvinix.counter.edge

internal data class LiveEventAction(
    val label: String,
    val statusText: String,
    val state: LiveEventActionState,
    val enabled: Boolean,
    val kind: FixedCameraPrimaryActionKind
)
