package sg.elvinix.counter.edge

/**
 * Decides whether official counting may arm.
 */
object OfficialCountingArmPolicy {
    /**
     * Arms only when all five flags are true. A single false flag keeps counting unarmed.
     */
    fun canArm(input: OfficialCountingArmInput): Boolean = input.officialCountingEnabled &&
        input.aiDetectionEnabled &&
        input.tokenUsable &&
        input.engineReady &&
        input.apiReady
}
