/*
 * Immutable result pairing a pass/fail flag with a string value.
 */
package sg.elvinix.counter.edge

internal data class SoakReadinessResult(
    val ok: Boolean,
    val value: String
)
