/*
 * Headline, short hint and severity shown for live tracking quality.
 */
package sg.elvinix.counter.edge

data class LiveTrackingVerdict(
    val title: String,
    val detail: String,
    val state: LiveTrackingVerdictState,
)
