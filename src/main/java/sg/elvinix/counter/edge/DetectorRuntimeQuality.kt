/*
 * Four tiers that the policy uses to classify the detector's current state.
 */
package sg.elvinix.counter.edge

enum class DetectorRuntimeQuality {
    Production,
    Fallback,
    Loading,
    Blocked,
}
