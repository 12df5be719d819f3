/*
 * Preview counting runs only when AI is on, warmup has reached zero, the engine is ready, and
 * official counting is not both enabled and armed.
 */
package sg.elvinix.counter.edge

internal object PreviewCountingEnablePolicy {
    fun enabled(input: PreviewCountingEnableInput): Boolean =
        input.aiDetectionEnabled &&
            input.countingWarmupRemainingSeconds == 0 &&
            input.previewEngineReady &&
            (!input.officialCountingEnabled || !input.countingArmed)
}
