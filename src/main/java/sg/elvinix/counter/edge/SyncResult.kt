/*
 * Result of a sync: accepted event ids, legacy endpoint use and warning.
 */
package sg.elvinix.counter.edge

data class SyncResult(
    val acceptedEventIds: List<String> = emptyList(),
    val usedLegacyEndpoint: Boolean,
    val warning: String = ""
)
