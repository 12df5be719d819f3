/*
 * Carries one recent diagnostic entry with its time, severity, source, message and details, all as
 * strings.
 */
package sg.elvinix.counter.edge

data class RecentDiagnosticEvent(
    val occurredAt: String,
    val severity: String,
    val source: String,
    val message: String,
    val details: String,
)
