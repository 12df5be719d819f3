/*
 * Reduces a RuntimeStatus snapshot to one tracking verdict for the live view. evaluate checks
 * conditions in a fixed priority order and returns at the first match: camera and AI availability,
 * detector errors, duplicate-start suppression, drop and miss rates, projected tracks, then track
 * and detection counts. Earlier checks therefore hide later ones; for example, a choppy stream is
 * reported before a high miss rate.
 */
package sg.elvinix.counter.edge

object LiveTrackingVerdictPolicy {
    private const val HIGH_MISS_RATE = 0.45
    private const val HIGH_DROP_RATE = 0.35
    private const val DUPLICATE_WARNING_THRESHOLD = 3

    fun evaluate(status: RuntimeStatus): LiveTrackingVerdict {
        if (!status.serviceRunning || !status.cameraBound) {
            return verdict("TRACK OFF", "start preview", LiveTrackingVerdictState.Wait)
        }
        if (!status.aiDetectionEnabled) {
            return verdict("AI OFF", "enable detection", LiveTrackingVerdictState.Blocked)
        }
        // A detector error is caught either from a non-blank error text or from the health status
        // string. When the text is blank, the detail falls back to a restart hint.
        if (status.detectorError.isNotBlank() || status.trackingHealthStatus == "detector-error") {
            return verdict(
                "AI ERROR",
                status.detectorError.ifBlank { "restart preview" },
                LiveTrackingVerdictState.Blocked,
            )
        }
        // Three or more suppressed duplicate starts outrank the rate checks. With 4, the detail
        // reads "4 dup starts; isolate one path".
        if (status.recentDuplicateStartsSuppressed >= DUPLICATE_WARNING_THRESHOLD) {
            return verdict(
                "ID SPLIT RISK",
                "${status.recentDuplicateStartsSuppressed} dup starts; isolate one path",
                LiveTrackingVerdictState.Check,
            )
        }
        if (
            status.trackingHealthStatus == "choppy" ||
            status.recentTrackDropRate >= HIGH_DROP_RATE
        ) {
            return verdict(
                "TRACK CHOPPY",
                "drop ${status.recentTrackDropRate.percent()}; improve lighting",
                LiveTrackingVerdictState.Blocked,
            )
        }
        if (
            status.trackingHealthStatus == "intermittent" ||
            status.recentTrackMissRate >= HIGH_MISS_RATE
        ) {
            return verdict(
                "TRACK MISSES",
                "miss ${status.recentTrackMissRate.percent()}; use Sensitive AI",
                LiveTrackingVerdictState.Check,
            )
        }
        // Fires when there is at least one projected track and the projected count reaches the
        // stable count. For example, 2 projected versus 1 stable triggers, while 1 versus 3 does
        // not.
        if (
            status.projectedTracks > 0 &&
            status.projectedTracks >= maxOf(status.stableTracks, 1)
        ) {
            return verdict(
                "TRACK PREDICTED",
                "projected IDs high; slow walk",
                LiveTrackingVerdictState.Check,
            )
        }
        if (status.stableTracks > 0) {
            // The denominator is the larger of active and stable, so the shown ratio never exceeds
            // one, for example "stable 3/5".
            return verdict(
                "TRACK OK",
                "stable ${status.stableTracks}/${maxOf(status.activeTracks, status.stableTracks)}",
                LiveTrackingVerdictState.Good,
            )
        }
        if (status.activeTracks > 0) {
            return verdict("ID WARMUP", "hold person before crossing", LiveTrackingVerdictState.Wait)
        }
        if (status.recentDetectionCount > 0) {
            return verdict("NO STABLE ID", "detected, not tracking", LiveTrackingVerdictState.Check)
        }
        return verdict("NO PERSON", "walk through cyan zone", LiveTrackingVerdictState.Wait)
    }

    private fun verdict(
        title: String,
        detail: String,
        state: LiveTrackingVerdictState,
    ): LiveTrackingVerdict = LiveTrackingVerdict(title = title, detail = detail, state = state)

    /**
     * Rates are clamped to 0..1 and truncated, so 0.456 shows as 45% and 1.2 as 100%.
     */
    private fun Double.percent(): String = "${(coerceIn(0.0, 1.0) * 100).toInt()}%"
}
