/*
 * Holds the per-step setup states plus one line of guidance text.
 */
package sg.elvinix.counter.edge

data class LiveSetupProgress(
    val steps: List<LiveSetupProgressStep>,
    val activeText: String,
)
