/*
 * Immutable tally of counting decisions: how many tracks and track-line pairs were evaluated, how
 * many were rejected for each reason, and how many events were emitted, plus text for the latest
 * decision and accepted crossing.
 */
package sg.elvinix.counter.edge

data class CountingDecisionStats(
    val trackEvaluations: Long = 0,
    val trackLineEvaluations: Long = 0,
    val rejectedYoungTrack: Long = 0,
    val rejectedLowConfidenceTrack: Long = 0,
    val rejectedMissedTrack: Long = 0,
    val rejectedStaleProjection: Long = 0,
    val rejectedNoPreviousState: Long = 0,
    val rejectedDuplicateTrackLine: Long = 0,
    val rejectedUnconfirmedSides: Long = 0,
    val rejectedNoGateCrossing: Long = 0,
    val rejectedLowMovement: Long = 0,
    val rejectedWeakDirection: Long = 0,
    val rejectedOutsideSegment: Long = 0,
    val eventsEmitted: Long = 0,
    val lastDecision: String = "",
    val lastAcceptedDirection: String = "",
    val lastAcceptedTrackId: String = ""
)
