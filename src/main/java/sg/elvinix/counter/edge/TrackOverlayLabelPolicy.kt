/*
 * Builds the text shown next to a track on the overlay. The primary line holds the id, state, age,
 * missed frames, and either projection age or confidence. A reason says why the track did or did
 * not count, and a compact form gives just the id and state. All text comes from the track and
 * from the visual and gate results passed in.
 */
package sg.elvinix.counter.edge

import java.util.Locale

object TrackOverlayLabelPolicy {
    fun evaluate(
        track: Track,
        visualStatus: TrackVisualStatus,
        gateDiagnostic: TrackGateDiagnostic,
    ): TrackOverlayLabels {
        val stateText = visualStatus.state.displayLabel()
        val primary = buildString {
            append("ID ")
            append(track.id.shortTrackId())
            append(" ")
            append(stateText)
            append(" a")
            append(track.ageFrames)
            append(" m")
            append(track.missedFrames)
            // A projected track shows its projection age capped at 9999. Otherwise confidence is
            // clamped to 0..1 and truncated to a percent, so 0.876 prints c87.
            if (track.projectionAgeMs > 0L) {
                append(" p")
                append(track.projectionAgeMs.coerceAtMost(9999))
            } else {
                append(" c")
                append((track.confidence.coerceIn(0f, 1f) * 100f).toInt())
            }
        }

        return TrackOverlayLabels(
            primary = primary,
            countReason = gateDiagnostic.countReason(),
            compact = "${track.id.shortTrackId()} $stateText",
        )
    }

    private fun TrackGateDiagnostic.countReason(): String {
        return when (state) {
            TrackGateDiagnosticState.Candidate -> "$label: crossed gate"
            TrackGateDiagnosticState.Projected -> "No count: detector match stale"
            TrackGateDiagnosticState.Blocked -> "No count: ${label.blockedReason()}"
            TrackGateDiagnosticState.Waiting -> "No count: ${label.waitingReason()}"
        }
    }

    private fun String.waitingReason(): String {
        // Known waiting labels map to fixed hints. Any other label is shown lowercased with
        // Locale.US, so its casing does not depend on the device locale.
        return when (this) {
            "Acquiring" -> "hold ID before line"
            "IN side", "OUT side" -> "not across gate"
            "Inside gate" -> "keep walking across"
            else -> lowercase(Locale.US)
        }
    }

    private fun String.blockedReason(): String {
        return when (this) {
            "Outside line" -> "outside yellow line"
            else -> lowercase(Locale.US)
        }
    }

    private fun TrackVisualState.displayLabel(): String {
        return when (this) {
            TrackVisualState.Acquiring -> "NEW"
            TrackVisualState.Countable -> "OK"
            TrackVisualState.Projected -> "PRED"
            TrackVisualState.Weak -> "WEAK"
        }
    }

    /**
     * Ids longer than 8 characters keep only their last 8, so abcdefghij becomes cdefghij.
     */
    private fun String.shortTrackId(): String {
        return when {
            length <= 8 -> this
            else -> takeLast(8)
        }
    }
}
