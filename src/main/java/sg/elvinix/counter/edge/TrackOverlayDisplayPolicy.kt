/*
 * Chooses which tracks the overlay shows and which of them get a count-reason label. Each track
 * gets its visual status, gate diagnostic and labels from the other policies. Tracks that are not
 * visible are then dropped, so they never take a label slot. Visible tracks keep their input
 * order, and only the few with the highest priority are flagged.
 */
package sg.elvinix.counter.edge

import kotlin.math.abs
import kotlin.math.hypot

object TrackOverlayDisplayPolicy {
    fun evaluate(
        tracks: List<Track>,
        line: CountingLine,
        maxReasonLabels: Int = DEFAULT_MAX_REASON_LABELS,
    ): List<TrackOverlayDisplay> {
        val ranked = tracks
            .map { track ->
                val visualStatus = TrackVisualPolicy.evaluate(track)
                val gateDiagnostic = TrackGateDiagnosticPolicy.evaluate(track, line)
                RankedTrack(
                    track = track,
                    visualStatus = visualStatus,
                    gateDiagnostic = gateDiagnostic,
                    labels = TrackOverlayLabelPolicy.evaluate(track, visualStatus, gateDiagnostic),
                    rank = rank(track, line, gateDiagnostic),
                    distanceToLine = abs(signedDistanceFromLine(track.centerX, track.centerY, line)),
                )
            }
            .filter { it.visualStatus.visible }

        // A lower rank wins, and ties go to the track nearer the line. A negative limit becomes
        // zero, so no reason labels are shown. Tracks sharing an id share the flag.
        val fullLabelIds = ranked
            .sortedWith(compareBy<RankedTrack> { it.rank }.thenBy { it.distanceToLine })
            .take(maxReasonLabels.coerceAtLeast(0))
            .map { it.track.id }
            .toSet()

        return ranked.map { item ->
            TrackOverlayDisplay(
                track = item.track,
                visualStatus = item.visualStatus,
                gateDiagnostic = item.gateDiagnostic,
                labels = item.labels,
                showReasonLabel = item.track.id in fullLabelIds,
            )
        }
    }

    /**
     * Ranks run from 0 to 4: candidates first, then the label Inside gate, then tracks within
     * NEAR_GATE_DISTANCE of the line, then blocked tracks, then the rest.
     */
    private fun rank(
        track: Track,
        line: CountingLine,
        gateDiagnostic: TrackGateDiagnostic,
    ): Int {
        if (gateDiagnostic.state == TrackGateDiagnosticState.Candidate) return 0
        if (gateDiagnostic.label == "Inside gate") return 1

        val distanceToLine = abs(signedDistanceFromLine(track.centerX, track.centerY, line))
        if (distanceToLine <= NEAR_GATE_DISTANCE) return 2
        if (gateDiagnostic.state == TrackGateDiagnosticState.Blocked) return 3
        return 4
    }

    /**
     * The cross product of the point offset with the line direction, divided by the line length,
     * gives a perpendicular distance whose sign shows the side. For example, line (0,0)-(1,0) and
     * point (0.5,0.05) give 0.05, which is within 0.07, so the rank is 2.
     */
    private fun signedDistanceFromLine(x: Float, y: Float, line: CountingLine): Float {
        val dx = line.endX - line.startX
        val dy = line.endY - line.startY
        // Clamped so a zero-length line never divides by zero.
        val length = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(0.001f)
        return ((y - line.startY) * dx - (x - line.startX) * dy) / length
    }

    private data class RankedTrack(
        val track: Track,
        val visualStatus: TrackVisualStatus,
        val gateDiagnostic: TrackGateDiagnostic,
        val labels: TrackOverlayLabels,
        val rank: Int,
        val distanceToLine: Float,
    )

    private const val DEFAULT_MAX_REASON_LABELS = 2
    private const val NEAR_GATE_DISTANCE = 0.07f
}
