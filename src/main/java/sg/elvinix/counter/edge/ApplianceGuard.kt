/*
 * Title, detail text and readiness level built by the guard policy.
 */
package sg.elvinix.counter.edge

data class ApplianceGuard(
    val title: String,
    val detail: String,
    val state: ApplianceGuardState,
)
