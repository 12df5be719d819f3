/*
 * One setup step: its number, action, hint and done flag.
 */
package sg.elvinix.counter.edge

data class EventSetupStep(
    val label: String,
    val action: String,
    val detail: String,
    val ok: Boolean
)
