/*
 * Drives MainActivity's Server and Advanced setup pages under Robolectric, typing and clicking as
 * a user would, then reads DeviceSettings to see what was saved. One test checks that a start
 * attempt without a camera source puts its reason on the status line. The other watches the
 * identity messages change while fields are typed. Saves and status refreshes land asynchronously,
 * so each wait is a substring match with a five-second limit.
 */
package sg.elvinix.counter.edge

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupScreenServerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    // Tabs are clicked through their semantics action, as the scrolling tab row may hide them.
    private fun tab(label: String) = rule.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * An empty deviceId leaves the Device ID field untouched, which is how the second test starts
     * with the ID missing.
     */
    private fun typeIdentity(deviceId: String, token: String) {
        tab("Server")
        rule.onNodeWithText("Server URL").performTextInput("https://counter.example")
        if (deviceId.isNotEmpty()) rule.onNodeWithText("Device ID").performTextInput(deviceId)
        rule.onNodeWithText("Device token").performTextInput(token)
        rule.onNodeWithText("Event ID").performTextInput("expo-2025")
    }

    @Test
    fun serverAndAdvancedPagesSaveSettingsAndStartBlockShowsOnStatusLine() {
        // No camera source and no camera permission: the recorded reason reaches the status line.
        rule.onAllNodesWithText("Start Preview").onFirst().performClick()
        waitForText("Counter stopped: Set a network camera under Server > Camera source")

        typeIdentity("gate-1", "tok-123456789")
        rule.onNodeWithText("RTSP URL (blank: built-in camera)").performTextInput("rtsp://127.0.0.1/cam")
        // Picks the 30-second update interval, which is checked later as 30.
        rule.onNodeWithText("30s").performScrollTo().performClick()
        rule.onNodeWithText("Save Settings").performScrollTo().performClick()
        val settings = DeviceSettings(rule.activity)
        // A non-null RTSP URL shows that the save has reached the settings; the credentials and
        // interval are asserted only after it.
        rule.waitUntil(5_000) { settings.rtspUrl() != null }
        assertEquals(DeviceCredentials("https://counter.example", "gate-1", "tok-123456789", "expo-2025"), settings.credentials())
        assertEquals("rtsp://127.0.0.1/cam", settings.rtspUrl())
        assertEquals(30, settings.serverUpdateIntervalSeconds())
        // The admin token shown on screen must equal the one stored in the settings.
        waitForText("Admin token: ${settings.localManagementToken()}")

        tab("Advanced")
        // This click is expected to turn AI detection on, as the wait below requires.
        rule.onNodeWithText("AI detection").performScrollTo().performClick()
        rule.onNodeWithText("Fast").performScrollTo().performClick()
        rule.onNodeWithText("Save Settings").performScrollTo().performClick()
        rule.waitUntil(5_000) { settings.aiDetectionEnabled() }
        assertEquals(AiPerformanceProfile.FAST, settings.aiProfile())
        // Saving the Advanced page must keep the identity saved from the Server page.
        assertEquals(settings.credentials()?.deviceId, "gate-1")
    }

    @Test
    fun identityMistakesAreShownWhileTyping() {
        // No Device ID and a token of change-me-event-key: the screen is expected to report the
        // token as missing and the phone check as pending.
        typeIdentity("", "change-me-event-key")
        waitForText("Device token required")
        waitForText("Token: missing (Blocked)")
        waitForText("Phone: missing (Check)")
        rule.onNodeWithText("Device token").performTextClearance()
        rule.onNodeWithText("Device token").performTextInput("tok-123456789")
        // A real token with the ID still empty gives the check message; typing the ID then gives
        // the ready message.
        waitForText("Check deployment identity")
        rule.onNodeWithText("Device ID").performTextInput("gate-1")
        waitForText("Deployment identity ready")
    }
}
