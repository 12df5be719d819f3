/*
 * Outcome of one QA check: pass flag, status code, message, optional advice.
 */
package sg.elvinix.counter.edge

data class EmptySceneQaResult(
    val passed: Boolean,
    val status: String,
    val message: String,
    val recommendation: String = ""
)
