/*
 * Sorts tracks into four display states by testing rules in a fixed order, where the first match
 * wins. Too little confidence gives Weak, too many missed frames or too old a projection gives
 * Projected, too few frames of age gives Acquiring, and anything else is Countable. evaluate
 * returns one status per track, and summarize tallies those statuses across a list.
 */
package sg.elvinix.counter.edge

import java.util.Locale

object TrackVisualPolicy {

    private const val MIN_VISIBLE_CONFIDENCE = 0.08f

    private const val MIN_COUNTABLE_AGE_FRAMES = 3

    private const val MAX_FRESH_MISSES = 1

    private const val MAX_FRESH_PROJECTION_AGE_MS = 650L

    fun evaluate(track: Track): TrackVisualStatus {
        // Checked first, so a low-confidence track is Weak even when it is also stale; Weak is the
        // only hidden state.
        if (track.confidence < MIN_VISIBLE_CONFIDENCE) {
            return status(
                label = "WEAK",
                detail = "low confidence ${formatTrackConfidence(track.confidence)}",
                state = TrackVisualState.Weak,
                visible = false,
            )
        }

        // Runs before the age check, so a track with 2 missed frames and age 1 shows as Projected,
        // not Acquiring; the detail prefers projection age, capped at 9999ms.
        if (track.missedFrames > MAX_FRESH_MISSES || track.projectionAgeMs > MAX_FRESH_PROJECTION_AGE_MS) {
            return status(
                label = "PROJECTED",
                detail = if (track.projectionAgeMs > 0L) {
                    "predicted ${track.projectionAgeMs.coerceAtMost(9999L)}ms"
                } else {
                    "missed ${track.missedFrames}"
                },
                state = TrackVisualState.Projected,
                visible = true,
            )
        }

        if (track.ageFrames < MIN_COUNTABLE_AGE_FRAMES) {
            return status(
                label = "ACQUIRING",
                detail = "age ${track.ageFrames}/$MIN_COUNTABLE_AGE_FRAMES",
                state = TrackVisualState.Acquiring,
                visible = true,
            )
        }

        return status(
            label = "COUNTABLE",
            detail = "fresh ID",
            state = TrackVisualState.Countable,
            visible = true,
        )
    }

    fun summarize(tracks: List<Track>): TrackVisualSummary {
        // Since only Weak is hidden, visible always equals the track count minus weak.
        val statuses = tracks.map(::evaluate)
        return TrackVisualSummary(
            visible = statuses.count { it.visible },
            countable = statuses.count { it.state == TrackVisualState.Countable },
            acquiring = statuses.count { it.state == TrackVisualState.Acquiring },
            projected = statuses.count { it.state == TrackVisualState.Projected },
            weak = statuses.count { it.state == TrackVisualState.Weak },
        )
    }

    private fun status(
        label: String,
        detail: String,
        state: TrackVisualState,
        visible: Boolean,
    ): TrackVisualStatus =
        TrackVisualStatus(label = label, detail = detail, state = state, visible = visible)

    private fun formatTrackConfidence(confidence: Float): String =
        String.format(Locale.US, "%.2f", confidence.coerceIn(0f, 1f))
}
