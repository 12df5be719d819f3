/*
 * Immutable summary that DeploymentIdentityPolicy.evaluate builds: a headline, detail text,
 * per-field rows and one overall state.
 */
package sg.elvinix.counter.edge

data class DeploymentIdentity(
    val title: String,
    val detail: String,
    val rows: List<DeploymentIdentityRow>,
    val state: DeploymentIdentityState,
)
