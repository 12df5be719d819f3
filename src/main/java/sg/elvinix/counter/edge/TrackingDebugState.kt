package sg.elvinix.counter.edge

/**
 * Defaults describe a detector still "initializing" with no boxes,
 * tracks or counts.
 */
internal data class TrackingDebugState(
    val boxes: List<DetectionBox> = emptyList(),
    val tracks: List<Track> = emptyList(),
    val inferenceFps: Double = 0.0,
    val detectorName: String = "initializing",
    val detectorError: String = "",
    val previewInCount: Int = 0,
    val previewOutCount: Int = 0,
    val previewOccupancy: Int = 0,
    val recentDuplicateStartsSuppressed: Int = 0,
    val lastPreviewDirection: String = ""
)
