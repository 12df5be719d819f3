/*
 * One alert with a lookup key, severity text, message and detail.
 */
package sg.elvinix.counter.edge

data class ApplianceRuntimeAlert(
    val key: String,
    val severity: String,
    val message: String,
    val detail: String,
)
