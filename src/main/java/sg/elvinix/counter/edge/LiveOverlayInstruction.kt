/*
 * Holds the single title, detail and severity shown on the live overlay.
 */
package sg.elvinix.counter.edge

data class LiveOverlayInstruction(
    val title: String,
    val detail: String,
    val severity: LiveOverlayInstructionSeverity
)
