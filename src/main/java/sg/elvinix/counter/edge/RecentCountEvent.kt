/*
 * Carries one recent count event: direction, track, confidence and model, with both times kept as
 * strings.
 */
package sg.elvinix.counter.edge

data class RecentCountEvent(
    val eventId: String,
    val direction: String,
    val occurredAt: String,
    val trackId: String,
    val confidence: Double,
    val modelVersion: String,
    val uploadedAt: String,
)
