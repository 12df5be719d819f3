/*
 * Three fixed presets pair a model input size, a pause between inferences and a YOLO score cutoff;
 * larger inputs come with longer intervals.
 */
package sg.elvinix.counter.edge

enum class AiPerformanceProfile(
    val id: String,
    val displayName: String,
    val inputSize: Int,
    val inferenceIntervalMs: Long,
    val yoloScoreThreshold: Float,
) {
    FAST(
        id = "fast",
        displayName = "Fast",
        inputSize = 384,
        inferenceIntervalMs = 250L,
        yoloScoreThreshold = 0.22f,
    ),
    BALANCED(
        id = "balanced",
        displayName = "Balanced",
        inputSize = 512,
        inferenceIntervalMs = 300L,
        yoloScoreThreshold = 0.18f,
    ),
    ACCURATE(
        id = "accurate",
        displayName = "Accurate",
        inputSize = 640,
        inferenceIntervalMs = 500L,
        yoloScoreThreshold = 0.18f,
    ),
    ;

    companion object {
        fun fromId(id: String?): AiPerformanceProfile {
            // Unknown or null ids fall back to BALANCED, so a stored id such as "turbo" yields 512
            // input and 300 ms.
            return entries.firstOrNull { it.id == id } ?: BALANCED
        }
    }
}
