/*
 * Severity levels a guidance result can carry, from Good to Blocked.
 */
package sg.elvinix.counter.edge

enum class FieldTrackingGuidanceState { Good, Wait, Check, Blocked }
