/*
 * Pairs a tracking-health status code with a readable message.
 */
package sg.elvinix.counter.edge

data class TrackingHealth(val status: String, val message: String)
