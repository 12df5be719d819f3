/*
 * Turns per-frame object tracks into IN/OUT crossing events for configured counting lines and
 * keeps running totals per zone. Each processTracks call is one frame. Tracks first pass
 * confidence, missed-frame and projection-age filters. Then every counting line keeps a per-track
 * state with the last position and the extreme signed distances seen. A crossing must pass
 * side-confirmation, gate, movement, direction and segment checks before it bumps zone totals and
 * yields a CountEvent. Counted track-line pairs are remembered so they are not counted twice.
 * replaceLines resets all per-track state and statistics, and restoreTotals overwrites zone
 * totals.
 */
package sg.elvinix.counter.edge

import java.time.Instant
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * deviceId and modelVersion are copied unchanged into every emitted CountEvent.
 */
class CountingEngine(
    private val deviceId: String,
    private val modelVersion: String
) {
    private val lines = mutableListOf<CountingLine>()
    /**
     * Keyed "trackId:lineId". Holds the last centre, the last signed distance and the smallest and
     * largest signed distances seen for that pair.
     */
    private val states = mutableMapOf<String, TrackLineState>()
    /**
     * Pairs already counted. A key here stops any further count for that track on that line until
     * pruneMissingTrackStates forgets it.
     */
    private val countedTrackLineKeys = mutableSetOf<String>()
    /**
     * Frame number at which each counted key was last seen. pruneMissingTrackStates measures the
     * retention window from it.
     */
    private val countedTrackLineLastSeenFrame = mutableMapOf<String, Long>()
    /**
     * Zone names default to the zone id unless restoreTotals supplies one.
     */
    private val totalsByZone = mutableMapOf<String, MutableTotals>()
    /**
     * Incremented once per processTracks call and reset to 0 by replaceLines.
     */
    private var frameSequence = 0L
    private var trackEvaluations = 0L
    private var trackLineEvaluations = 0L
    private var rejectedYoungTrack = 0L
    private var rejectedLowConfidenceTrack = 0L
    private var rejectedMissedTrack = 0L
    private var rejectedStaleProjection = 0L
    private var rejectedNoPreviousState = 0L
    private var rejectedDuplicateTrackLine = 0L
    private var rejectedUnconfirmedSides = 0L
    private var rejectedNoGateCrossing = 0L
    private var rejectedLowMovement = 0L
    private var rejectedWeakDirection = 0L
    private var rejectedOutsideSegment = 0L
    private var eventsEmitted = 0L
    /**
     * Overwritten by every rejection and acceptance, so it holds the last outcome in
     * track-then-line order of the latest frame.
     */
    private var lastDecision = ""
    private var lastAcceptedDirection = ""
    private var lastAcceptedTrackId = ""

    /**
     * Clears every per-track state, dedup key, the frame counter and all statistics. Totals
     * survive only for zones that still have a line.
     */
    fun replaceLines(nextLines: List<CountingLine>) {
        lines.clear()
        lines += nextLines
        states.clear()
        countedTrackLineKeys.clear()
        countedTrackLineLastSeenFrame.clear()
        frameSequence = 0L
        resetDecisionStats()

        val activeZoneIds = nextLines.map { it.zoneId }.toSet()
        // Removing keys from the keys view also removes the matching totals entries.
        totalsByZone.keys.retainAll(activeZoneIds)
        // Zones new in this line set start with zero totals and their id as name.
        nextLines.forEach { line ->
            totalsByZone.getOrPut(line.zoneId) { MutableTotals(line.zoneId, line.zoneId) }
        }
    }

    /**
     * Overwrites totals per zone id, and a later duplicate zone id wins. The restored inside value
     * is kept as given until the next count in that zone recomputes it.
     */
    fun restoreTotals(savedTotals: List<CountTotals>) {
        savedTotals.forEach { totals ->
            totalsByZone[totals.zoneId] = MutableTotals(
                zoneId = totals.zoneId,
                zoneName = totals.zoneName,
                inside = totals.inside,
                inCount = totals.inCount,
                outCount = totals.outCount
            )
        }
    }

    /**
     * Events come back in track order, then line order. The first sighting of a pair can never
     * count, because there is no earlier position to compare with.
     */
    fun processTracks(tracks: List<Track>): List<CountEvent> {
        val events = mutableListOf<CountEvent>()
        frameSequence++

        for (track in tracks) {
            trackEvaluations++
            if (track.confidence < MIN_TRACK_CONFIDENCE) {
                rejectedLowConfidenceTrack++
                reject("track confidence below count threshold")
                continue
            }
            if (track.missedFrames > MAX_COUNTABLE_MISSES) {
                rejectedMissedTrack++
                reject("track has too many missed frames")
                continue
            }
            if (track.projectionAgeMs > MAX_COUNTABLE_PROJECTION_AGE_MS) {
                rejectedStaleProjection++
                reject("track prediction is too stale")
                continue
            }
            for (line in lines) {
                trackLineEvaluations++
                val key = "${track.id}:${line.id}"
                val side = signedDistanceFromLine(track.centerX, track.centerY, line)
                val previousState = states[key]
                // A first sighting seeds minSide and maxSide with the current distance.
                val nextState = if (previousState == null) {
                    TrackLineState(
                        x = track.centerX,
                        y = track.centerY,
                        side = side,
                        minSide = side,
                        maxSide = side
                    )
                } else {
                    previousState.updated(track.centerX, track.centerY, side)
                }
                // The state is stored before any rejection below, so position history and side
                // extremes advance even on frames that do not count.
                states[key] = nextState

                if (previousState == null) {
                    rejectedNoPreviousState++
                    reject("waiting for previous track position")
                    continue
                }

                if (key in countedTrackLineKeys) {
                    // Refreshing the last-seen frame keeps the dedup key alive while the track
                    // stays visible.
                    countedTrackLineLastSeenFrame[key] = frameSequence
                    rejectedDuplicateTrackLine++
                    reject("track already counted for this line")
                    continue
                }

                // ageFrames below 3 counts as young, so ages 0, 1 and 2 are treated as young.
                if (track.ageFrames < MIN_TRACK_AGE) {
                    // Remember a crossing seen while the track is still young so it can be counted once it matures.
                    if (nextState.pendingDirection == null) {
                        // Evaluated with recordRejects false so a young track's failed checks
                        // leave the rejection counters untouched. Only acceptance matters here.
                        val evaluation = evaluateCrossing(
                            previousState = previousState,
                            nextState = nextState,
                            track = track,
                            line = line,
                            recordRejects = false
                        )
                        if (evaluation is CrossingEvaluation.Accepted) {
                            states[key] = nextState.withPending(evaluation.direction)
                        }
                    }
                    rejectedYoungTrack++
                    reject("track too young")
                    continue
                }

                // A stored pending direction skips evaluateCrossing entirely. A track that crossed
                // while young is counted on the first frame it is mature, passes the track filters
                // and is not yet counted. The continue inside the when moves to the next line.
                val pendingDirection = nextState.pendingDirection
                    ?: when (val evaluation = evaluateCrossing(previousState, nextState, track, line, recordRejects = true)) {
                        is CrossingEvaluation.Accepted -> evaluation.direction
                        CrossingEvaluation.Rejected -> continue
                    }

                // The pair is marked counted before the event is built, so later frames hit the
                // duplicate branch.
                countedTrackLineKeys += key
                countedTrackLineLastSeenFrame[key] = frameSequence
                val totals = totalsByZone.getOrPut(line.zoneId) { MutableTotals(line.zoneId, line.zoneId) }
                // inside is recomputed from the counters and floored at zero. For example, inCount
                // 3 and outCount 5 gives 0, not -2.
                if (pendingDirection == Direction.IN) totals.inCount++ else totals.outCount++
                totals.inside = max(totals.inCount - totals.outCount, 0)

                // Each event gets a random UUID and the wall-clock processing time as an ISO-8601
                // string.
                events += CountEvent(
                    eventId = UUID.randomUUID().toString(),
                    deviceId = deviceId,
                    zoneId = line.zoneId,
                    lineId = line.id,
                    direction = pendingDirection,
                    occurredAt = Instant.now().toString(),
                    trackId = track.id,
                    confidence = track.confidence.toDouble(),
                    modelVersion = modelVersion
                )
                eventsEmitted++
                lastDecision = "accepted ${pendingDirection.name}"
                lastAcceptedDirection = pendingDirection.name
                lastAcceptedTrackId = track.id
            }
        }
        // Every input track id is passed, including tracks rejected by the filters, so their
        // states are kept.
        pruneMissingTrackStates(tracks.map { it.id }.toSet())
        return events
    }

    fun totals(): List<CountTotals> {
        // mutableMapOf keeps insertion order, so zones are listed in the order they were first
        // added.
        return totalsByZone.values.map {
            CountTotals(it.zoneId, it.zoneName, it.inside, it.inCount, it.outCount)
        }
    }

    /**
     * Passes if the step jumps from one gate edge to the other, for example -0.04 to 0.04 with
     * half width 0.035. It also passes if the earlier side was confirmed at 0.055 or beyond and
     * the step ends past the opposite edge. The last clause looks only at the accumulated
     * extremes, not at this step.
     */
    private fun crossedGate(previousState: TrackLineState, currentState: TrackLineState): Boolean {
        val previousSide = previousState.side
        val currentSide = currentState.side
        return (previousSide <= -COUNT_GATE_HALF_WIDTH && currentSide >= COUNT_GATE_HALF_WIDTH) ||
            (previousSide >= COUNT_GATE_HALF_WIDTH && currentSide <= -COUNT_GATE_HALF_WIDTH) ||
            (previousSide < 0f && currentSide >= COUNT_GATE_HALF_WIDTH && previousState.minSide <= -SIDE_CONFIRMATION_DISTANCE) ||
            (previousSide > 0f && currentSide <= -COUNT_GATE_HALF_WIDTH && previousState.maxSide >= SIDE_CONFIRMATION_DISTANCE) ||
            currentState.hasGateEdgeAndConfirmedFarSide()
    }

    // Perpendicular distance from the line; the sign tells which side of the line the point is on.
    private fun signedDistanceFromLine(x: Float, y: Float, line: CountingLine): Float {
        // The sign comes from the 2D cross product of the line vector and the point offset. For a
        // line (0,0)→(1,0), the point (0.5,0.1) gives 0.1*1 - 0.5*0 = 0.1, a positive distance.
        val dx = line.endX - line.startX
        val dy = line.endY - line.startY
        // The 0.001 floor prevents division by zero when start and end coincide.
        val length = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        return ((y - line.startY) * dx - (x - line.startX) * dy) / length
    }

    private fun crossingMovement(
        track: Track,
        previousState: TrackLineState
    ): Pair<Float, Float> {
        // Movement runs from the first trail entry to the current centre. The previous frame's
        // position is used only when the trail is empty.
        val firstTrail = track.trail.firstOrNull()
        return if (firstTrail != null) {
            (track.centerX - firstTrail.x) to (track.centerY - firstTrail.y)
        } else {
            (track.centerX - previousState.x) to (track.centerY - previousState.y)
        }
    }

    /**
     * Checks run in a fixed order, and the first failure decides which counter and reason are
     * recorded.
     */
    private fun evaluateCrossing(
        previousState: TrackLineState,
        nextState: TrackLineState,
        track: Track,
        line: CountingLine,
        recordRejects: Boolean
    ): CrossingEvaluation {
        val hasConfirmedBothSides = nextState.hasConfirmedBothSides()
        // A track first seen near the gate is accepted only with stricter movement thresholds.
        val hasLateStartRecovery =
            !hasConfirmedBothSides && nextState.hasGateEdgeAndConfirmedFarSide()
        if (!hasConfirmedBothSides && !hasLateStartRecovery) {
            if (recordRejects) {
                rejectedUnconfirmedSides++
                reject("track has not been seen on both sides of line")
            }
            return CrossingEvaluation.Rejected
        }
        if (!crossedGate(previousState, nextState)) {
            if (recordRejects) {
                rejectedNoGateCrossing++
                reject("track did not cross the count gate")
            }
            return CrossingEvaluation.Rejected
        }
        val (movementX, movementY) = crossingMovement(track, previousState)
        // Late-start tracks need 0.10 total and 0.09 directional movement, against 0.025 and 0.018
        // otherwise.
        val minMovement = if (hasLateStartRecovery) {
            MIN_LATE_START_CROSSING_MOVEMENT
        } else {
            MIN_CROSSING_MOVEMENT
        }
        val minDirectionalMovement = if (hasLateStartRecovery) {
            MIN_LATE_START_DIRECTIONAL_MOVEMENT
        } else {
            MIN_DIRECTIONAL_MOVEMENT
        }
        val totalMovement = hypot(movementX, movementY)
        if (totalMovement < minMovement) {
            if (recordRejects) {
                rejectedLowMovement++
                reject("track movement too small")
            }
            return CrossingEvaluation.Rejected
        }
        val directionalMovement = projectedDirection(movementX, movementY, line)
        // The absolute value is tested because either direction may count. The sign picks IN or
        // OUT below.
        if (abs(directionalMovement) < minDirectionalMovement) {
            if (recordRejects) {
                rejectedWeakDirection++
                reject("track movement not aligned with IN/OUT direction")
            }
            return CrossingEvaluation.Rejected
        }
        if (!crossedLineSegment(previousState, track, line)) {
            if (recordRejects) {
                rejectedOutsideSegment++
                reject("crossing is outside configured line segment")
            }
            return CrossingEvaluation.Rejected
        }
        // Direction comes from movement against inDirection, not from which side the track ended
        // on. A zero dot product counts as IN.
        return CrossingEvaluation.Accepted(
            if (line.inDirectionX * movementX + line.inDirectionY * movementY >= 0f) {
                Direction.IN
            } else {
                Direction.OUT
            }
        )
    }

    fun decisionStats(): CountingDecisionStats {
        return CountingDecisionStats(
            trackEvaluations = trackEvaluations,
            trackLineEvaluations = trackLineEvaluations,
            rejectedYoungTrack = rejectedYoungTrack,
            rejectedLowConfidenceTrack = rejectedLowConfidenceTrack,
            rejectedMissedTrack = rejectedMissedTrack,
            rejectedStaleProjection = rejectedStaleProjection,
            rejectedNoPreviousState = rejectedNoPreviousState,
            rejectedDuplicateTrackLine = rejectedDuplicateTrackLine,
            rejectedUnconfirmedSides = rejectedUnconfirmedSides,
            rejectedNoGateCrossing = rejectedNoGateCrossing,
            rejectedLowMovement = rejectedLowMovement,
            rejectedWeakDirection = rejectedWeakDirection,
            rejectedOutsideSegment = rejectedOutsideSegment,
            eventsEmitted = eventsEmitted,
            lastDecision = lastDecision,
            lastAcceptedDirection = lastAcceptedDirection,
            lastAcceptedTrackId = lastAcceptedTrackId
        )
    }

    /**
     * Scalar projection of the movement onto inDirection. For inDirection (0,2) and movement
     * (0.01,0.03), it gives 0.06/2 = 0.03, which passes the 0.018 threshold.
     */
    private fun projectedDirection(
        movementX: Float,
        movementY: Float,
        line: CountingLine
    ): Float {
        val directionLength =
            hypot(line.inDirectionX.toDouble(), line.inDirectionY.toDouble())
                .toFloat()
                .coerceAtLeast(0.001f)
        return (
            movementX * line.inDirectionX +
                movementY * line.inDirectionY
            ) / directionLength
    }

    // Segment intersection test between the track's movement and the counting line, with a small endpoint margin.
    private fun crossedLineSegment(
        previousState: TrackLineState,
        track: Track,
        line: CountingLine
    ): Boolean {
        // Uses the same start point as crossingMovement, so the tested segment matches the
        // movement checked above.
        val firstTrail = track.trail.firstOrNull()
        val startX = firstTrail?.x ?: previousState.x
        val startY = firstTrail?.y ?: previousState.y
        val movementX = track.centerX - startX
        val movementY = track.centerY - startY
        val lineX = line.endX - line.startX
        val lineY = line.endY - line.startY
        val denominator = cross(movementX, movementY, lineX, lineY)
        // Movement parallel to the line, or no movement, has no single intersection and is
        // rejected.
        if (abs(denominator) < 0.0001f) {
            return false
        }
        val fromStartX = line.startX - startX
        val fromStartY = line.startY - startY
        // movementT is the fraction along the movement where the two lines meet, and lineT is the
        // fraction along the counting line. The margin accepts hits up to 4% of the line length
        // beyond either endpoint.
        val movementT = cross(fromStartX, fromStartY, lineX, lineY) / denominator
        val lineT = cross(fromStartX, fromStartY, movementX, movementY) / denominator
        return movementT in 0f..1f &&
            lineT in -LINE_ENDPOINT_MARGIN..(1f + LINE_ENDPOINT_MARGIN)
    }

    /**
     * The z component of the 2D cross product.
     */
    private fun cross(ax: Float, ay: Float, bx: Float, by: Float): Float {
        return ax * by - ay * bx
    }

    /**
     * Records only the reason. Callers increment the matching counters themselves.
     */
    private fun reject(reason: String) {
        lastDecision = reason
    }

    /**
     * Called only from replaceLines, so statistics otherwise accumulate across frames.
     */
    private fun resetDecisionStats() {
        trackEvaluations = 0
        trackLineEvaluations = 0
        rejectedYoungTrack = 0
        rejectedLowConfidenceTrack = 0
        rejectedMissedTrack = 0
        rejectedStaleProjection = 0
        rejectedNoPreviousState = 0
        rejectedDuplicateTrackLine = 0
        rejectedUnconfirmedSides = 0
        rejectedNoGateCrossing = 0
        rejectedLowMovement = 0
        rejectedWeakDirection = 0
        rejectedOutsideSegment = 0
        eventsEmitted = 0
        lastDecision = ""
        lastAcceptedDirection = ""
        lastAcceptedTrackId = ""
    }

    /**
     * States of tracks absent from this frame are dropped at once, so a returning track starts
     * over with the no-previous-state wait.
     */
    private fun pruneMissingTrackStates(activeTrackIds: Set<String>) {
        states.entries.removeAll { entry ->
            val trackId = entry.key.substringBefore(":")
            trackId !in activeTrackIds
        }
        // Counted keys are kept for a while after the track disappears so a re-appearing track is not counted twice.
        countedTrackLineKeys.removeAll { key ->
            val trackId = key.substringBefore(":")
            // A key lacking a last-seen frame is treated as last seen at frame 0.
            val lastSeenFrame = countedTrackLineLastSeenFrame[key] ?: 0L
            // For example, with last seen at frame 10, the key is kept at frame 100 (difference
            // 90) and forgotten at frame 101 (difference 91). Keys of tracks still present never
            // expire.
            val canForgetStaleDedup = frameSequence - lastSeenFrame > COUNTED_TRACK_LINE_RETENTION_FRAMES
            val isStale = trackId !in activeTrackIds && canForgetStaleDedup
            if (isStale) {
                countedTrackLineLastSeenFrame.remove(key)
            }
            isStale
        }
    }

    /**
     * Immutable. Each frame replaces the stored instance.
     */
    private data class TrackLineState(
        val x: Float,
        val y: Float,
        val side: Float,
        val minSide: Float,
        val maxSide: Float,
        val pendingDirection: Direction? = null
    ) {
        /**
         * pendingDirection is carried over by copy.
         */
        fun updated(nextX: Float, nextY: Float, nextSide: Float): TrackLineState {
            return copy(
                x = nextX,
                y = nextY,
                side = nextSide,
                minSide = min(minSide, nextSide),
                maxSide = max(maxSide, nextSide)
            )
        }

        /**
         * The track has been at least 0.055 away on each side of the line.
         */
        fun hasConfirmedBothSides(): Boolean {
            return minSide <= -SIDE_CONFIRMATION_DISTANCE &&
                maxSide >= SIDE_CONFIRMATION_DISTANCE
        }

        fun hasGateEdgeAndConfirmedFarSide(): Boolean {
            return (
                minSide <= -COUNT_GATE_HALF_WIDTH &&
                    maxSide >= SIDE_CONFIRMATION_DISTANCE
                ) || (
                minSide <= -SIDE_CONFIRMATION_DISTANCE &&
                    maxSide >= COUNT_GATE_HALF_WIDTH
                )
        }

        fun withPending(direction: Direction): TrackLineState {
            // An existing pending direction is never overwritten, so the first accepted young
            // crossing wins.
            return copy(pendingDirection = pendingDirection ?: direction)
        }
    }

    private data class MutableTotals(
        val zoneId: String,
        val zoneName: String,
        var inside: Int = 0,
        var inCount: Int = 0,
        var outCount: Int = 0
    )

    private sealed class CrossingEvaluation {
        data class Accepted(val direction: Direction) : CrossingEvaluation()
        data object Rejected : CrossingEvaluation()
    }

    /**
     * COUNT_GATE_HALF_WIDTH and SIDE_CONFIRMATION_DISTANCE are public. All other thresholds are
     * private.
     */
    companion object {
        private const val MIN_TRACK_AGE = 3
        private const val MIN_TRACK_CONFIDENCE = 0.16f

        /**
         * missedFrames above 2 is rejected, so up to two misses are still countable.
         */
        private const val MAX_COUNTABLE_MISSES = 2
        private const val MAX_COUNTABLE_PROJECTION_AGE_MS = 650L
        private const val LINE_ENDPOINT_MARGIN = 0.04f

        const val COUNT_GATE_HALF_WIDTH = 0.035f
        const val SIDE_CONFIRMATION_DISTANCE = 0.055f
        private const val MIN_DIRECTIONAL_MOVEMENT = 0.018f
        private const val MIN_CROSSING_MOVEMENT = 0.025f
        private const val MIN_LATE_START_DIRECTIONAL_MOVEMENT = 0.09f
        private const val MIN_LATE_START_CROSSING_MOVEMENT = 0.10f
        private const val COUNTED_TRACK_LINE_RETENTION_FRAMES = 90L
    }
}
