package sg.elvinix.counter.edge

object DeploymentIdentityPolicy {
    /**
     * Inclusive minimum trimmed length for the phone and event IDs, so "ab" fails and "abc"
     * passes.
     */
    private const val MIN_ID_LENGTH = 3

    fun evaluate(credentials: DeviceCredentials): DeploymentIdentity {
        val serverReady = credentials.serverUrl.trim().startsWith("https://")
        val deviceReady = credentials.deviceId.trim().length >= MIN_ID_LENGTH
        val eventReady = credentials.eventId.trim().length >= MIN_ID_LENGTH
        // The raw token is passed here, while maskedToken trims the token before asking the same
        // policy.
        val tokenReady = DeviceTokenPolicy.isUsable(credentials.token)
        // Branch order matters: an unusable token gives Blocked even when other fields also fail,
        // and Check only occurs when the token is fine but another field is not.
        val state = when {
            serverReady && deviceReady && eventReady && tokenReady -> DeploymentIdentityState.Ready
            !tokenReady -> DeploymentIdentityState.Blocked
            else -> DeploymentIdentityState.Check
        }
        val title = when (state) {
            DeploymentIdentityState.Ready -> "Deployment identity ready"
            DeploymentIdentityState.Check -> "Check deployment identity"
            DeploymentIdentityState.Blocked -> "Device token required"
        }
        val detail = when (state) {
            DeploymentIdentityState.Ready -> "This phone can identify itself to SOZO Counter."
            DeploymentIdentityState.Check -> "Confirm server, phone ID, and event/session before preview."
            DeploymentIdentityState.Blocked -> "Paste the real SOZO device token. The token is never shown in full."
        }

        // Rows keep a fixed order of Server, Phone, Event, Token; a blank ID is shown as "missing"
        // but keeps its failing state.
        return DeploymentIdentity(
            title = title,
            detail = detail,
            state = state,
            rows = listOf(
                row("Server", shortServer(credentials.serverUrl), serverReady),
                row("Phone", credentials.deviceId.trim().ifBlank { "missing" }, deviceReady),
                row("Event", credentials.eventId.trim().ifBlank { "missing" }, eventReady),
                DeploymentIdentityRow("Token", maskedToken(credentials.token), if (tokenReady) DeploymentIdentityState.Ready else DeploymentIdentityState.Blocked),
            ),
        )
    }

    /**
     * Non-token rows can only be Ready or Check, because Blocked is set only on the token row
     * built in evaluate.
     */
    private fun row(label: String, value: String, ready: Boolean): DeploymentIdentityRow {
        return DeploymentIdentityRow(label, value, if (ready) DeploymentIdentityState.Ready else DeploymentIdentityState.Check)
    }

    private fun shortServer(value: String): String {
        val clean = value.trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd('/')
        return clean.ifBlank { "missing" }
    }

    /**
     * Returns "missing" for an unusable token, "set" for a short one, otherwise only its ends.
     */
    private fun maskedToken(value: String): String {
        val clean = value.trim()
        if (!DeviceTokenPolicy.isUsable(clean)) return "missing"
        // With 8 characters or fewer, showing four from each end would reveal the whole token, so
        // only "set" is returned.
        if (clean.length <= 8) return "set"
        // A 20-character token shows its first 4 and last 4 characters around "...", hiding the
        // middle 12.
        return "${clean.take(4)}...${clean.takeLast(4)}"
    }
}
