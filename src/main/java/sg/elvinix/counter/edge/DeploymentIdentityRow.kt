/*
 * One labelled field of the identity summary, carrying its own readiness state.
 */
package sg.elvinix.counter.edge

data class DeploymentIdentityRow(
    val label: String,
    val value: String,
    val state: DeploymentIdentityState,
)
