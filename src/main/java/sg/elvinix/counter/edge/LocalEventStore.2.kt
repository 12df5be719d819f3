package sg.elvinix.counter.edge

import org.json.JSONObject

/**
 * Serialises one event to JSON. The direction is stored as the enum constant's name in lower case.
 */
fun CountEvent.toJson(): JSONObject {
    val json = JSONObject()
        .put("eventId", eventId)
        .put("deviceId", deviceId)
        .put("zoneId", zoneId)
        .put("lineId", lineId)
        .put("direction", direction.name.lowercase())
        .put("occurredAt", occurredAt)
        .put("trackId", trackId)
        .put("confidence", confidence)
        .put("modelVersion", modelVersion)
    return json
}
