/*
 * Treats gate overlay data as fresh only when it is available and 0 to 2,500 ms old, inclusive;
 * negative ages count as stale.
 */
package sg.elvinix.counter.edge

internal object GateTelemetryFreshnessPolicy {
    internal const val MAX_FRESH_GATE_OVERLAY_AGE_MS = 2_500L

    fun isFresh(status: RuntimeStatus): Boolean =
        status.emptyGateStatsAvailable &&
            status.emptyGateOverlayAgeMs in 0..MAX_FRESH_GATE_OVERLAY_AGE_MS

    fun isFresh(gateStats: EmptySceneGateStats): Boolean =
        gateStats.available &&
            gateStats.overlayAgeMs in 0..MAX_FRESH_GATE_OVERLAY_AGE_MS

    fun statusText(ageMs: Long): String =
        when {
            // Long.MAX_VALUE marks an overlay not yet received.
            ageMs == Long.MAX_VALUE -> "waiting for live overlay"
            // Whole seconds via integer division, so 4,999 ms shows "overlay stale 4s".
            ageMs > MAX_FRESH_GATE_OVERLAY_AGE_MS -> "overlay stale ${ageMs / 1_000L}s"
            else -> "overlay ${ageMs}ms"
        }
}
