/*
 * Bundles a title, message, metric line and guidance state for display.
 */
package sg.elvinix.counter.edge

data class TrackingQualitySummary(
    val title: String,
    val message: String,
    val metricText: String,
    val state: FieldTrackingGuidanceState
)
