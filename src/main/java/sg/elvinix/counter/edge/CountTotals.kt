/*
 * Per-zone snapshot: current inside figure with IN and OUT totals.
 */
package sg.elvinix.counter.edge

data class CountTotals(
    val zoneId: String,
    val zoneName: String,
    val inside: Int,
    val inCount: Int,
    val outCount: Int,
)
