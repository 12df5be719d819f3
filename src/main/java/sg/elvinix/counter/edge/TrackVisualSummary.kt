/*
 * Per-state track counts, plus how many tracks are not Weak.
 */
package sg.elvinix.counter.edge

data class TrackVisualSummary(
    val visible: Int,
    val countable: Int,
    val acquiring: Int,
    val projected: Int,
    val weak: Int,
)
