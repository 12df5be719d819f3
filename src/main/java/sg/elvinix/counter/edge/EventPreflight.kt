/*
 * Data for a preflight summary: headline, detail, overall state, chips.
 */
package sg.elvinix.counter.edge

data class EventPreflight(
    val title: String,
    val detail: String,
    val state: EventPreflightState,
    val chips: List<EventPreflightChip>
)
