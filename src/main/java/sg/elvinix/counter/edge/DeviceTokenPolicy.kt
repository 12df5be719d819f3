/*
 * Accepts a token only if, after trimming, it is non-empty and matches neither placeholder value,
 * ignoring case.
 */
package sg.elvinix.counter.edge

internal object DeviceTokenPolicy {
    fun isUsable(token: String): Boolean {
        val normalized = token.trim()
        return normalized.isNotEmpty() &&
            !normalized.equals("change-me-event-key", ignoreCase = true) &&
            !normalized.equals("password", ignoreCase = true)
    }
}
