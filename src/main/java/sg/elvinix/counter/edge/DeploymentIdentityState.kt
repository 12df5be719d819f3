/*
 * Three readiness levels; in the policy, Blocked comes only from an unusable device token.
 */
package sg.elvinix.counter.edge

enum class DeploymentIdentityState {
    Ready,
    Check,
    Blocked,
}
