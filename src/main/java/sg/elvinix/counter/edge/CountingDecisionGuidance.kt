/*
 * Title, text and severity state of one hint for a walk test.
 */
package sg.elvinix.counter.edge

data class CountingDecisionGuidance(
    val title: String,
    val message: String,
    val state: CountingDecisionGuidanceState,
)
