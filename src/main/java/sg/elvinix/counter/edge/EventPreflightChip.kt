/*
 * One labelled chip value with its own preflight state.
 */
package sg.elvinix.counter.edge

data class EventPreflightChip(val label: String, val value: String, val state: EventPreflightState)
