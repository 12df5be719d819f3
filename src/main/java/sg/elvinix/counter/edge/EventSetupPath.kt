/*
 * Ordered setup steps plus the index of the current one.
 */
package sg.elvinix.counter.edge

data class EventSetupPath(val steps: List<EventSetupStep>, val activeIndex: Int)
