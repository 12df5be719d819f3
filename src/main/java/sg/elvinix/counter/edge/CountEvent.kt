/*
 * Holds one counted crossing: device, zone, line, direction, time, track, confidence and model.
 */
package sg.elvinix.counter.edge

data class CountEvent(
    val eventId: String,
    val deviceId: String,
    val zoneId: String,
    val lineId: String,
    val direction: Direction,
    val occurredAt: String,
    val trackId: String,
    val confidence: Double,
    val modelVersion: String,
)
