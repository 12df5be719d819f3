/*
 * Holds a snapshot of tracker counters as one immutable value; every field defaults to zero, so
 * TrackerStats() is the empty state and changed values come through copy.
 */
package sg.elvinix.counter.edge

/**
 * Cumulative totals are Long while the current, recent and last counts are Int; the three rates
 * are Double and are not checked against any range here.
 */
data class TrackerStats(
    val activeTracks: Int = 0,
    val stableTracks: Int = 0,
    val projectedTracks: Int = 0,
    val totalTracksStarted: Long = 0L,
    val totalTrackMatches: Long = 0L,
    val totalTrackMisses: Long = 0L,
    val totalTracksDropped: Long = 0L,
    val totalDuplicateStartsSuppressed: Long = 0L,
    val recentTrackingFrames: Int = 0,
    val recentDetections: Int = 0,
    val recentTrackMatches: Int = 0,
    val recentNewTracks: Int = 0,
    val recentTrackMisses: Int = 0,
    val recentTracksDropped: Int = 0,
    val recentDuplicateStartsSuppressed: Int = 0,
    val recentTrackMatchRate: Double = 0.0,
    val recentTrackMissRate: Double = 0.0,
    val recentTrackDropRate: Double = 0.0,
    val lastDetections: Int = 0,
    val lastTrackMatches: Int = 0,
    val lastNewTracks: Int = 0,
    val lastDroppedTracks: Int = 0
)
