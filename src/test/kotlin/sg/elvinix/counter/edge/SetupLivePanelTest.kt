/*
 * Drives the setup screen's live page on its own under Robolectric, with one fixed running status
 * and DeviceSettings from the test application. It checks two things: that the overlay's track
 * read-out and legend appear, and what happens when a counting-line end is dragged in calibration
 * mode, either saved through the settings or refused as too short. showLivePage composes LivePage
 * from the snapshot s and the calibrate flag, which are both Compose state, so the saveCalibration
 * action and the toggle callbacks recompose the page. DetectionState is filled before the page
 * shows and emptied after each test, so one test's overlay does not carry into the next.
 */
package sg.elvinix.counter.edge

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupLivePanelTest {
    @get:Rule
    val rule = createComposeRule()

    private val settings = DeviceSettings(ApplicationProvider.getApplicationContext())
    /**
     * Built once per test instance with lastUpdatedAtMs taken at construction, and passed to
     * LivePage and to every policy in showLivePage.
     */
    private val status = RuntimeStatus(
        serviceRunning = true, cameraBound = true, aiDetectionEnabled = true, previewCountingEnabled = true,
        detectorName = "yolo-onnx", inferenceFps = 6.0, frameWidth = 640, frameHeight = 360,
        activeTracks = 1, stableTracks = 1, lastUpdatedAtMs = System.currentTimeMillis(),
    )
    /**
     * Compose state, so setting it from a test body or through onToggleCalibration recomposes
     * LivePage without another call to showLivePage.
     */
    private var calibrate by mutableStateOf(false)
    /**
     * Reread from DeviceSettings after each save, which is how the page comes to show the line it
     * has just saved.
     */
    private var s by mutableStateOf(snapshot())

    /**
     * Gathers every setting the page reads into one SetupSnapshot; the last two arguments are
     * literal strings, not read from the settings.
     */
    private fun snapshot() = SetupSnapshot(
        settings.credentials(), settings.rtspUrl(), settings.serverUpdateIntervalSeconds(), settings.aiDetectionEnabled(),
        settings.officialCountingEnabled(), settings.aiProfile(), settings.visionTuning(), settings.countingLine(),
        settings.detectionZone(), settings.emptySceneValidation(), settings.isCommissioningResetDone(),
        settings.localManagementEnabled(), settings.localManagementPort(), "token", "tok***",
    )

    /** The live page as the setup screen hosts it: a draft kept across pages, actions re-reading the settings. */
    private fun showLivePage() {
        // Created outside setContent, so the draft survives recomposition; saveCalibration copies
        // the stored line and zone back into it, and the first test's last check relies on that.
        val cal = CalibrationDraft(s.line, s.zone)
        // Every action except saveCalibration does nothing; saveCalibration writes to the
        // settings, takes a new snapshot and then resyncs the draft, in that order.
        val actions = SetupActions(
            start = {}, stop = {}, applyStrictAi = {}, applySensitiveAi = {}, applyFastAi = {}, runQa = {},
            resetWalkTest = {}, showFinalQa = {}, enableOfficial = {},
            saveCalibration = { line, zone -> settings.saveCalibration(line, zone); s = snapshot(); cal.line = s.line; cal.zone = s.zone },
        )
        rule.setContent {
            val now = System.currentTimeMillis()
            // Evaluated on each composition from the same status and the snapshot's line, so a
            // saved line feeds straight into the report.
            val report = CommissioningReportPolicy.evaluate(status, false, true, false, false, false, s.line)
            LivePage(
                calibrate, status, s, cal, report, RuntimePerformanceGuidancePolicy.evaluate(status, now),
                FieldTrackingGuidancePolicy.evaluate(status), "", now, actions,
                onToggleCalibration = { calibrate = !calibrate }, onCalibrateLive = { calibrate = true },
            )
        }
    }

    @After
    fun clearOverlay() = DetectionState.update(emptyList())

    @Test
    fun trackingShowsTrackAndLegend_calibrateDragsLineEndAndSavesIt() {
        // One person box with one track inside it; the track's age of 5 frames and confidence of
        // 0.9 appear in the read-out as a5 and c90.
        DetectionState.update(
            listOf(DetectionBox(0.40f, 0.10f, 0.60f, 0.50f, 0.88f, "person")),
            listOf(Track("t1", 0.5f, 0.3f, 0.9f, ageFrames = 5, left = 0.4f, top = 0.1f, right = 0.6f, bottom = 0.5f)),
        )
        showLivePage()
        rule.onNodeWithText("ID t1 OK a5 m0 c90", substring = true).assertExists()
        rule.onNodeWithText("COUNTABLE 1").assertExists()
        rule.onNodeWithText("ACQUIRING 0").assertExists()

        rule.onNodeWithText("Calibrate Live").performScrollTo().performClick()
        // The default line runs from (0.25, 0.5) to (0.75, 0.5); drag its blue end down to (0.75, 0.8).
        rule.onNodeWithTag("liveOverlay").performScrollTo().performTouchInput {
            // Offsets are fractions of the overlay's pixel size, so (0.75 × width, 0.5 × height)
            // is the line's end, and the move keeps x while y goes to 0.8.
            down(Offset(width * 0.75f, height * 0.5f))
            moveTo(Offset(width * 0.75f, height * 0.8f))
            up()
        }
        rule.onNodeWithText("Line self-test passed: synthetic IN and OUT counted").assertExists()
        // While the draft differs from the saved line, two controls read Save Calibration; onFirst
        // takes the one earlier in the tree.
        rule.onAllNodesWithText("Save Calibration").onFirst().performScrollTo().performClick()
        rule.waitForIdle()
        val saved = settings.countingLine()
        // startX is not dragged, so it gets a tight tolerance; endX and endY come back from pixel
        // positions and get 0.01.
        assertEquals(0.25f, saved.startX, 0.001f)
        assertEquals(0.75f, saved.endX, 0.01f)
        assertEquals(0.8f, saved.endY, 0.01f)
        // Saved, the draft is clean: the primary action no longer asks to save.
        rule.onAllNodesWithText("Save Calibration").assertCountEquals(1)
    }

    @Test
    fun tooShortLineKeepsSaveDisabledAndSaysWhy() {
        showLivePage()
        // Setting the state directly puts the page in calibration mode without a click.
        calibrate = true
        // Drag the end onto the start's side: a 0.10 line.
        rule.onNodeWithTag("liveOverlay").performTouchInput {
            // The end moves from x 0.75 to 0.35 at the same height, leaving a line from 0.25 to
            // 0.35, which is 0.10 long.
            down(Offset(width * 0.75f, height * 0.5f))
            moveTo(Offset(width * 0.35f, height * 0.5f))
            up()
        }
        rule.onAllNodesWithText("Counting line too short: 0.10").onFirst().assertExists()
        val buttons = rule.onAllNodesWithText("Save Calibration")
        // The draft has changed, so both Save Calibration controls are present, and both must be
        // disabled.
        buttons.assertCountEquals(2)
        repeat(2) { buttons[it].assertIsNotEnabled() }
        // Nothing reached the settings: the stored end is still at 0.75.
        assertEquals(0.75f, settings.countingLine().endX, 0.001f)
    }
}
