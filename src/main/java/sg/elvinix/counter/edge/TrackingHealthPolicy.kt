/*
 * Classifies a PipelineStats snapshot into one tracking-health status and message. evaluate tests
 * conditions in a fixed priority order: setup faults (AI off, camera unbound, detector error),
 * then warm-up and evidence gates, then failures in the latest frame, then the choppy and
 * intermittent rate checks, and last the steady states acquiring, idle and ok. The first matching
 * branch wins, so a later status is only reported when every earlier condition is false. The rate
 * checks use the recent window once it holds enough frames and fall back to lifetime totals and
 * the last frame before that.
 */
package sg.elvinix.counter.edge

object TrackingHealthPolicy {
    const val STATUS_DISABLED = "disabled"
    const val STATUS_CAMERA_OFF = "camera-off"
    const val STATUS_DETECTOR_ERROR = "detector-error"
    const val STATUS_WARMING = "warming"
    const val STATUS_NO_DETECTIONS = "no-detections"
    const val STATUS_NO_TRACKS = "no-tracks"
    const val STATUS_UNSTABLE = "unstable"
    const val STATUS_CHOPPY = "choppy"
    const val STATUS_INTERMITTENT = "intermittent"
    const val STATUS_ACQUIRING = "acquiring"
    const val STATUS_IDLE = "idle"
    const val STATUS_OK = "ok"

    /**
     * The frame and detection minimums gate the warming states. The other values are evidence
     * counts and rate ceilings used only by the choppy and intermittent checks in the else branch.
     */
    private const val MIN_ANALYZED_FRAMES = 30L
    private const val MIN_DETECTIONS_FOR_TRACK_HEALTH = 8L
    private const val MIN_MATCH_OR_MISS_EVENTS = 20L
    private const val MIN_TRACKS_FOR_DROP_RATE = 8L
    private const val MAX_DROP_RATE = 0.50
    private const val MIN_RECENT_DROPS_FOR_CHOPPY = 2
    private const val MIN_RECENT_TRACKING_FRAMES = 24
    private const val MAX_MISS_RATE = 0.45
    private const val MIN_RECENT_MISSES_FOR_INTERMITTENT = 8

    fun evaluate(stats: PipelineStats): TrackingHealth = when {
        !stats.aiDetectionEnabled -> TrackingHealth(STATUS_DISABLED, "AI preview is off")
        !stats.cameraBound -> TrackingHealth(STATUS_CAMERA_OFF, "Camera is not bound")
        // When detectorError is non-blank it becomes the message; otherwise the message is error.
        stats.detectorError.isNotBlank() || stats.error != null -> TrackingHealth(
            STATUS_DETECTOR_ERROR,
            stats.detectorError.ifBlank { stats.error ?: "Detector reported an error" }
        )
        stats.framesAnalyzed < MIN_ANALYZED_FRAMES -> TrackingHealth(
            STATUS_WARMING,
            "Waiting for enough camera frames"
        )
        // A count of 0 or less is reported as no detections rather than as warming.
        stats.detectionsSeen <= 0 -> TrackingHealth(
            STATUS_NO_DETECTIONS,
            "No people detections seen"
        )
        // Between 1 and 7 detections in total is still treated as warming, not as a fault.
        stats.detectionsSeen < MIN_DETECTIONS_FOR_TRACK_HEALTH -> TrackingHealth(
            STATUS_WARMING,
            "Waiting for enough detections"
        )
        // This only fires when the latest frame had detections. Zero tracks with zero detections
        // falls through to the rate checks and, if neither of those fires, ends as idle.
        stats.activeTracks == 0 && stats.lastDetections > 0 -> TrackingHealth(
            STATUS_NO_TRACKS,
            "Detections are present but no tracks are active"
        )
        // At least two detections with no matches but some new tracks means IDs were restarted,
        // for example 3 detections, 0 matches and 3 new tracks.
        stats.lastDetections >= 2 && stats.lastTrackMatches == 0 && stats.lastNewTracks > 0 -> TrackingHealth(
            STATUS_UNSTABLE,
            "Latest detections started new IDs instead of matching existing tracks"
        )
        else -> {
            // With at least 24 recent tracking frames the windowed rate and count are used; before
            // that, the lifetime totals and the last frame stand in.
            val recentWindowReady = stats.recentTrackingFrames >= MIN_RECENT_TRACKING_FRAMES
            // coerceAtLeast(1) keeps the divisor non-zero, so with no tracks started the rate
            // becomes dropped/1.
            val lifetimeDropRate = stats.totalTracksDropped.toDouble() / stats.totalTracksStarted.coerceAtLeast(1)
            val dropRate = if (recentWindowReady) stats.recentTrackDropRate else lifetimeDropRate
            val dropSignal = if (recentWindowReady) stats.recentTracksDropped else stats.lastDroppedTracks
            // A drop counts as recent if the last frame dropped tracks, or if it had detections
            // with no matches while some tracks were projected.
            val recentlyDropped = stats.lastDroppedTracks > 0 || (
                stats.lastDetections > 0 &&
                    stats.lastTrackMatches == 0 &&
                    stats.projectedTracks > 0
                )
            // Example: 10 tracks started, 3 recent drops, a drop rate of 0.6 (above 0.50) and a
            // drop in the last frame together give choppy with the message "60%".
            if (
                recentlyDropped &&
                stats.totalTracksStarted >= MIN_TRACKS_FOR_DROP_RATE &&
                dropSignal >= MIN_RECENT_DROPS_FOR_CHOPPY &&
                dropRate > MAX_DROP_RATE
            ) {
                TrackingHealth(STATUS_CHOPPY, "High recent track drop rate: ${(dropRate * 100).toInt()}%")
            } else {
                val matchOrMissEvents = stats.totalTrackMatches + stats.totalTrackMisses
                val missRate = if (recentWindowReady) {
                    stats.recentTrackMissRate
                } else {
                    // Without a ready window the rate is misses over matches plus misses, for
                    // example 12 misses and 8 matches give 12/20 = 0.60, which is above 0.45;
                    // those 20 events also meet the evidence minimum.
                    stats.totalTrackMisses.toDouble() / matchOrMissEvents.coerceAtLeast(1)
                }
                // Integer division sets the bar: 5 detections give 2, so 0 or 1 matches counts as
                // missing. 1 detection gives 0, which no match count of 0 or more falls below.
                val recentlyMissingDetections = stats.lastDetections > 0 && stats.lastTrackMatches < stats.lastDetections / 2
                val enoughMissEvidence = if (recentWindowReady) {
                    stats.recentTrackMisses >= MIN_RECENT_MISSES_FOR_INTERMITTENT
                } else {
                    matchOrMissEvents >= MIN_MATCH_OR_MISS_EVENTS
                }
                if (recentlyMissingDetections && enoughMissEvidence && missRate > MAX_MISS_RATE) {
                    TrackingHealth(STATUS_INTERMITTENT, "High recent detector miss rate: ${(missRate * 100).toInt()}%")
                } else {
                    // Steady state: tracks that are active but none stable give acquiring, no
                    // active tracks give idle, and anything else is ok.
                    when {
                        stats.activeTracks > 0 && stats.stableTracks == 0 -> TrackingHealth(
                            STATUS_ACQUIRING,
                            "Tracks are active but not stable yet"
                        )
                        stats.activeTracks == 0 -> TrackingHealth(STATUS_IDLE, "No active tracks in current scene")
                        else -> TrackingHealth(STATUS_OK, "Stable tracking")
                    }
                }
            }
        }
    }
}
