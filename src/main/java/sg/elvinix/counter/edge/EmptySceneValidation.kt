/*
 * Stores the rates and counts of an empty-scene check together with a validation timestamp.
 */
package sg.elvinix.counter.edge

data class EmptySceneValidation(
    val validatedAt: String = "",
    val detectionRate: Double = 0.0,
    val detectedFrameRate: Double = 0.0,
    val recentInferenceFrames: Int = 0,
    val recentDetectionCount: Int = 0,
    val activeTracks: Int = 0,
    val stableTracks: Int = 0
) {
    /**
     * Derived solely from the timestamp: it is true only when validatedAt contains non-whitespace
     * text.
     */
    val validated: Boolean
        get() = validatedAt.isNotBlank()
}
