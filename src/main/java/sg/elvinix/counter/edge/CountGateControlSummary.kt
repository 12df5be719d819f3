/*
 * Title, message, metric text and state that CountGateControlSummaryPolicy returns for display.
 */
package sg.elvinix.counter.edge

data class CountGateControlSummary(
    val title: String,
    val message: String,
    val metricText: String,
    val state: CountGateControlState
)
