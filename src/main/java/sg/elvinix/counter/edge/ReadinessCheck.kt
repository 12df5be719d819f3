/*
 * Pairs a check label with its shown value and pass flag; visible only within this file.
 */
package sg.elvinix.counter.edge

private data class ReadinessCheck(
    val label: String,
    val value: String,
    val ok: Boolean,
)
