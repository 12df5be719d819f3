/*
 * Pairs a button caption with the kind of secondary action it triggers.
 */
package sg.elvinix.counter.edge

data class LiveSecondaryAction(
    val label: String,
    val kind: LiveSecondaryActionKind,
)
