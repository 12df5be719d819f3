package sg.elvinix.counter.edge

/**
 * One normalized track center position, as kept in a track's trail.
 */
data class TrackPoint(
    val x: Float,
    val y: Float,
)
