/*
 * Groups the flags and warmup countdown that decide whether preview counting runs.
 */
package sg.elvinix.counter.edge

internal data class PreviewCountingEnableInput(
    val officialCountingEnabled: Boolean,
    val countingArmed: Boolean,
    val aiDetectionEnabled: Boolean,
    val countingWarmupRemainingSeconds: Int,
    val previewEngineReady: Boolean,
)
