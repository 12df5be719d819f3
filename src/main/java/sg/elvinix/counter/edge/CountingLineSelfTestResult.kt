/*
 * Immutable record of one self-test outcome: a pass flag, the in and out event counts and their
 * texts.
 */
package sg.elvinix.counter.edge

data class CountingLineSelfTestResult(
    val passed: Boolean,
    val inEvents: Int,
    val outEvents: Int,
    val message: String,
    val inLastDecision: String,
    val outLastDecision: String,
)
