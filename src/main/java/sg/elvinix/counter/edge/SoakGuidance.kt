package sg.elvinix.counter.edge

/**
 * Holds one soak status for display: texts, a progress fraction from 0 to 1, and a state.
 */
data class SoakGuidance(
    val title: String,
    val message: String,
    val progressText: String,
    val progress: Float,
    val state: SoakGuidanceState,
)
