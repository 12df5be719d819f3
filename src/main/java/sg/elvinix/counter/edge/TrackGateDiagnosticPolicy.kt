/*
 * Classifies a track against a counting line into a labeled diagnostic by trying checks in a fixed
 * order: stale projection, too-young track, position beyond the line's ends, a crossing candidate,
 * inside the gate band, and finally which side it is on. The first check that matches returns, so
 * earlier checks mask later ones. Geometry helpers give signed distance across the line,
 * fractional position along it and movement along the line's IN direction. Crossing distances come
 * from CountingEngine constants.
 */
package sg.elvinix.counter.edge

import kotlin.math.abs
import kotlin.math.hypot

object TrackGateDiagnosticPolicy {
    /**
     * These limits are checked first: a track with 3 missed frames, or 651 ms of projection, is
     * reported as Projected.
     */
    private const val MAX_COUNTABLE_MISSES = 2
    private const val MAX_COUNTABLE_PROJECTION_AGE_MS = 650L
    /**
     * Tracks younger than this many frames report Acquiring before any geometry is computed.
     */
    private const val MIN_COUNTABLE_AGE_FRAMES = 3
    /**
     * Tolerance beyond each line end, in line-fraction units: with the end at fraction 1, a point
     * at 1.03 passes and one at 1.05 is Outside line.
     */
    private const val LINE_ENDPOINT_MARGIN = 0.04f
    private const val MIN_CROSSING_MOVEMENT = 0.025f
    private const val MIN_DIRECTIONAL_MOVEMENT = 0.018f
    /**
     * These stricter movement minimums apply when the trail is not a complete crossing; the two
     * above apply to a complete one.
     */
    private const val MIN_LATE_START_CROSSING_MOVEMENT = 0.10f
    private const val MIN_LATE_START_DIRECTIONAL_MOVEMENT = 0.09f

    fun evaluate(
        track: Track,
        line: CountingLine,
    ): TrackGateDiagnostic {
        if (track.missedFrames > MAX_COUNTABLE_MISSES || track.projectionAgeMs > MAX_COUNTABLE_PROJECTION_AGE_MS) {
            return TrackGateDiagnostic(
                label = "Projected",
                detail = "waiting for fresh detector match",
                state = TrackGateDiagnosticState.Projected,
            )
        }
        if (track.ageFrames < MIN_COUNTABLE_AGE_FRAMES) {
            return TrackGateDiagnostic(
                label = "Acquiring",
                detail = "keep person visible before crossing",
                state = TrackGateDiagnosticState.Waiting,
            )
        }
        // Position along the line is 0 at the start and 1 at the end, and it uses only the current
        // center, not the trail.
        val lineProgress = projectedLineFraction(track.centerX, track.centerY, line)
        if (
            lineProgress < -LINE_ENDPOINT_MARGIN ||
            lineProgress > 1f + LINE_ENDPOINT_MARGIN
        ) {
            return TrackGateDiagnostic(
                label = "Outside line",
                detail = "extend or move yellow line",
                state = TrackGateDiagnosticState.Blocked,
            )
        }

        val currentSignedDistance = signedDistanceFromLine(track.centerX, track.centerY, line)
        val trailSignedDistances = track.trail.map { point ->
            signedDistanceFromLine(point.x, point.y, line)
        }
        // The current distance is appended after the trail distances, so the list always has at
        // least one element.
        val projectedSignedDistances = trailSignedDistances + currentSignedDistance
        val minSignedDistance = projectedSignedDistances.minOrNull() ?: currentSignedDistance
        val maxSignedDistance = projectedSignedDistances.maxOrNull() ?: currentSignedDistance
        // Movement runs from the trail's first point to the current center, e.g. first point
        // (0.40, 0.50) and center (0.40, 0.58) give (0, 0.08), magnitude 0.08.
        val firstTrailPoint = track.trail.firstOrNull()
        // Without a trail, fall back to the current velocity as the movement estimate.
        val movementX = firstTrailPoint?.let { track.centerX - it.x } ?: track.velocityX
        val movementY = firstTrailPoint?.let { track.centerY - it.y } ?: track.velocityY
        val movementMagnitude = hypot(movementX.toDouble(), movementY.toDouble()).toFloat()
        // This is signed movement along the line's IN direction, and its sign later picks IN or
        // OUT.
        val movementProjection = projectedDirection(movementX, movementY, line)
        // A complete crossing means the trail plus the current point reached the confirmation
        // distance on both sides of the line.
        val hasCompleteTrailAcrossGate =
            minSignedDistance <= -CountingEngine.SIDE_CONFIRMATION_DISTANCE &&
                maxSignedDistance >= CountingEngine.SIDE_CONFIRMATION_DISTANCE
        // One side only reached the gate edge; accepted with stricter movement thresholds.
        val hasLateStartAcrossGate =
            (
                minSignedDistance <= -CountingEngine.COUNT_GATE_HALF_WIDTH &&
                    maxSignedDistance >= CountingEngine.SIDE_CONFIRMATION_DISTANCE
                ) || (
                minSignedDistance <= -CountingEngine.SIDE_CONFIRMATION_DISTANCE &&
                    maxSignedDistance >= CountingEngine.COUNT_GATE_HALF_WIDTH
                )
        // With the 0.08 movement above, a complete crossing meets the 0.025 magnitude minimum
        // while a late start misses 0.10. With neither flag set, the late-start minimums are
        // chosen, but the check below still fails on the flags.
        val requiredMovement = if (hasCompleteTrailAcrossGate) {
            MIN_CROSSING_MOVEMENT
        } else {
            MIN_LATE_START_CROSSING_MOVEMENT
        }
        val requiredDirectionalMovement = if (hasCompleteTrailAcrossGate) {
            MIN_DIRECTIONAL_MOVEMENT
        } else {
            MIN_LATE_START_DIRECTIONAL_MOVEMENT
        }
        if (
            (hasCompleteTrailAcrossGate || hasLateStartAcrossGate) &&
            movementMagnitude >= requiredMovement &&
            abs(movementProjection) >= requiredDirectionalMovement
        ) {
            // The magnitude must reach a positive minimum to get here, so a zero projection never
            // arrives; non-negative means IN.
            val suggestedDirection = if (movementProjection >= 0f) "IN" else "OUT"
            return TrackGateDiagnostic(
                label = "$suggestedDirection candidate",
                detail = "track crossed the yellow gate${projectionSuffix(track)}",
                state = TrackGateDiagnosticState.Candidate,
            )
        }
        // Only the current distance is used: a track within the half-width band that did not
        // qualify as a crossing is told to keep walking.
        if (abs(currentSignedDistance) <= CountingEngine.COUNT_GATE_HALF_WIDTH) {
            return TrackGateDiagnostic(
                label = "Inside gate",
                detail = "continue walking fully across${projectionSuffix(track)}",
                state = TrackGateDiagnosticState.Waiting,
            )
        }
        // The remaining tracks are outside the band without a qualifying crossing, and the label
        // names their side relative to the line's midpoint.
        return TrackGateDiagnostic(
            label = sideName(track.centerX, track.centerY, line),
            detail = "not across gate yet${projectionSuffix(track)}",
            state = TrackGateDiagnosticState.Waiting,
        )
    }

    /**
     * This is perpendicular distance signed by side: for a line from (0,0) to (1,0), point (0.5,
     * 0.2) gives 0.2 and (0.5, -0.2) gives -0.2.
     */
    private fun signedDistanceFromLine(
        x: Float,
        y: Float,
        line: CountingLine,
    ): Float {
        val lineVectorX = line.endX - line.startX
        val lineVectorY = line.endY - line.startY
        // Clamping keeps a zero-length line from dividing by zero.
        val lineLength = hypot(lineVectorX.toDouble(), lineVectorY.toDouble()).toFloat().coerceAtLeast(0.001f)
        return ((y - line.startY) * lineVectorX - (x - line.startX) * lineVectorY) / lineLength
    }

    /**
     * The point's projection onto the line is divided by the squared length; a degenerate line
     * returns 0, which passes the endpoint check.
     */
    private fun projectedLineFraction(
        x: Float,
        y: Float,
        line: CountingLine,
    ): Float {
        val lineVectorX = line.endX - line.startX
        val lineVectorY = line.endY - line.startY
        val lengthSquared = lineVectorX * lineVectorX + lineVectorY * lineVectorY
        if (lengthSquared < 0.000001f) return 0f
        return ((x - line.startX) * lineVectorX + (y - line.startY) * lineVectorY) / lengthSquared
    }

    /**
     * Movement is dotted with the IN direction scaled to unit length; a zero IN direction yields
     * 0, which never meets the directional minimum.
     */
    private fun projectedDirection(
        movementX: Float,
        movementY: Float,
        line: CountingLine,
    ): Float {
        val directionLength = hypot(line.inDirectionX.toDouble(), line.inDirectionY.toDouble())
            .toFloat()
            .coerceAtLeast(0.001f)
        return (
            line.inDirectionX * movementX +
                line.inDirectionY * movementY
            ) / directionLength
    }

    /**
     * Only the sign of the unnormalized projection from the line midpoint matters, and exactly 0
     * counts as IN side.
     */
    private fun sideName(
        x: Float,
        y: Float,
        line: CountingLine,
    ): String {
        val midpointX = (line.startX + line.endX) / 2f
        val midpointY = (line.startY + line.endY) / 2f
        val projection = (x - midpointX) * line.inDirectionX +
            (y - midpointY) * line.inDirectionY
        return if (projection >= 0f) "IN side" else "OUT side"
    }

    /**
     * The suffix is added to detail text for any projected track, with the shown age capped at
     * 9999 ms.
     */
    private fun projectionSuffix(track: Track): String =
        if (track.projectionAgeMs > 0L) {
            ", predicted ${track.projectionAgeMs.coerceAtMost(9999L)}ms"
        } else {
            ""
        }
}
