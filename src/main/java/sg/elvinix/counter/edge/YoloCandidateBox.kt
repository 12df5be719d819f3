/*
 * Holds four box edges and a score for one candidate.
 */
package sg.elvinix.counter.edge

internal data class YoloCandidateBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val score: Float,
)
