/*
 * Turns a raw status message into the on-screen Empty Gate QA line. Only trimmed messages that
 * mention Empty Gate QA or Empty count gate become visible. An "OK -" prefix passes, a collecting
 * message waits, and anything else fails with its first clause as detail.
 */
package sg.elvinix.counter.edge

object LiveEmptyGateQaResultPolicy {
    fun evaluate(message: String): LiveEmptyGateQaResult {
        val normalized = message.trim()
        if (normalized.isNotBlank() && normalized.isEmptyGateQaMessage()) {
            return when {
                normalized.startsWith("OK -") -> {
                    result(visible = true, text = "QA passed: walk test next", state = LiveEmptyGateQaResultState.Passed)
                }
                else -> {
                    // For example, "CHECK - Empty count gate blocked; retry" yields "Empty count
                    // gate blocked". A message without the prefix keeps its text, and an empty
                    // first clause becomes "gate not ready".
                    val detail = normalized
                        .removePrefix("CHECK -")
                        .trim()
                        .substringBefore(";")
                        .ifBlank { "gate not ready" }
                    val text = if (detail.startsWith("Collecting Empty Gate QA")) {
                        "QA sampling: wait for frames"
                    } else {
                        "QA failed: $detail"
                    }
                    // The state is read from the untruncated text, and the cut to 92 characters
                    // counts the "QA failed: " prefix.
                    result(
                        visible = true,
                        text = text.take(MAX_TEXT_LENGTH),
                        state = if (text.startsWith("QA sampling")) LiveEmptyGateQaResultState.Waiting else LiveEmptyGateQaResultState.Failed
                    )
                }
            }
        }
        // Other messages, blank ones included, give a hidden result in Waiting state.
        return result(visible = false, text = "", state = LiveEmptyGateQaResultState.Waiting)
    }

    private fun result(
        visible: Boolean,
        text: String,
        state: LiveEmptyGateQaResultState,
    ): LiveEmptyGateQaResult = LiveEmptyGateQaResult(visible, text, state)

    private fun String.isEmptyGateQaMessage(): Boolean =
        contains("Empty Gate QA") || contains("Empty count gate")

    private const val MAX_TEXT_LENGTH = 92
}
