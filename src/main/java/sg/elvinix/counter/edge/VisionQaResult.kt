/*
 * Holds a pass flag, status, message and an optional recommendation.
 */
package sg.elvinix.counter.edge

data class VisionQaResult(
    val passed: Boolean,
    val status: String,
    val message: String,
    val recommendation: String = "",
)
