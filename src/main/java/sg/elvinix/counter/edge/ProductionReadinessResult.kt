/*
 * Carries one readiness verdict: level, title, next step, details and enable permission.
 */
package sg.elvinix.counter.edge

data class ProductionReadinessResult(
    val level: String,
    val title: String,
    val nextStep: String,
    val details: List<String>,
    val canEnableOfficialCounting: Boolean,
)
