/*
 * Groups the server URL, device ID, token and event ID together.
 */
package sg.elvinix.counter.edge

data class DeviceCredentials(
    val serverUrl: String,
    val deviceId: String,
    val token: String,
    val eventId: String,
)
