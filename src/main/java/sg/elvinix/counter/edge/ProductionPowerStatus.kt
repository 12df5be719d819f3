/*
 * Holds one power verdict: a pass flag, a short status value and an operator action.
 */
package sg.elvinix.counter.edge

data class ProductionPowerStatus(
    val ok: Boolean,
    val value: String,
    val action: String,
)
