/*
 * Picks a target performance profile: FAST stays FAST, and every other profile becomes BALANCED.
 */
package sg.elvinix.counter.edge

internal object StrictAiProfilePolicy {
    fun targetProfile(currentProfile: AiPerformanceProfile): AiPerformanceProfile {
        return if (currentProfile == AiPerformanceProfile.FAST) {
            AiPerformanceProfile.FAST
        } else {
            AiPerformanceProfile.BALANCED
        }
    }
}
