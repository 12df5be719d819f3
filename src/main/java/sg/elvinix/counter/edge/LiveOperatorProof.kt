/*
 * Wraps the ordered check rows that LiveOperatorProofPolicy builds.
 */
package sg.elvinix.counter.edge

data class LiveOperatorProof(
    val checks: List<LiveOperatorCheck>
)
