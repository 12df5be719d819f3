/*
 * Runs the whole commissioning sequence through MainActivity's setup screen under Robolectric.
 * Saved credentials and calibration, one stored event and a published running status come first;
 * then the test clicks through QA, reset, enabling official counting and exporting a diagnostics
 * bundle. After each step it checks what the settings, RuntimeStatusStore and LocalEventStore
 * hold. The screen acts asynchronously, so each step waits up to five seconds for text or a stored
 * value before asserting. settings is a getter, so every use builds a fresh DeviceSettings over
 * the activity and sees what the screen has written.
 */
package sg.elvinix.counter.edge

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupScreenCommissioningTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val settings get() = DeviceSettings(rule.activity)

    /**
     * Matches substrings, so a caller can wait on the start of a longer line such as a file path.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first so the control is on screen before the click is sent.
     */
    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()

    /** The status a running service publishes: camera and AI live, 40 sampled frames, an empty gate. */
    private fun publishRunningStatus() {
        // The totals (5 in, 2 out, 3 inside) and pendingUploads = 1 are all nonzero, so the later
        // check that these four read zero shows that the reset cleared them.
        RuntimeStatusStore(rule.activity).write(
            serviceRunning = true,
            pipelineStats = PipelineStats(
                cameraBound = true, aiDetectionEnabled = true, detectorName = "yolo11n-onnx-cpu-512",
                frameWidth = 640, frameHeight = 480, framesSeen = 400, framesAnalyzed = 400, detectionsSeen = 0,
                recentInferenceFrames = 40, trackingHealthStatus = "idle", lastFrameTimestampMs = System.currentTimeMillis(),
                analysisFps = 10.0, inferenceFps = 4.0,
            ),
            totals = listOf(CountTotals("main-entry", "Main", inside = 3, inCount = 5, outCount = 2)),
            emptyGateStats = EmptySceneGateStats(boxes = 0, overlayAgeMs = 200, available = true),
            officialCountingEnabled = false, countingArmed = false, countingWarmupRemainingSeconds = 0,
            countingCalibrationValid = true, countingCalibrationMessage = "", emptySceneValidated = false,
            emptySceneValidatedAt = "", commissioningResetDone = false, commissioningResetAt = "", pendingUploads = 1,
            storeStats = LocalStoreStats(1, 1, 0, 0, "", "", 0, 90, 0),
            health = DeviceHealthSnapshot(1000, 100, 512, 4096, 8192, 90, 30.0, true, true, true, false, true),
            lastSyncOk = true, lastError = "",
        )
    }

    /**
     * A horizontal line at y 0.6 from x 0.2 to 0.8, and a zone inset 0.05 on every side.
     */
    private fun commissionedSettings() {
        settings.save(DeviceCredentials("https://counter.example", "gate-1", "tok-123456789", "expo-2025"), aiDetectionEnabled = true)
        // The local console's calibration save, made after the settings were first saved.
        settings.saveCalibration(
            CountingLine("default-line", "main-entry", 0.2f, 0.6f, 0.8f, 0.6f, 0f, 1f),
            DetectionZone("main-zone", 0.05f, 0.05f, 0.95f, 0.95f),
        )
    }

    @Test
    fun dashboardCommissioningJob() {
        commissionedSettings()
        // One stored event, so the event store's total of zero after the reset shows the reset
        // removed it.
        LocalEventStore(rule.activity).insertEvents(
            listOf(CountEvent("e1", "gate-1", "main-entry", "default-line", Direction.IN, "2025-01-01T10:00:00Z", "t1", 0.9, "yolo11n")),
        )
        publishRunningStatus()
        // A click on a disabled control would do nothing, so the wait requires the QA control to
        // be enabled as well as present.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Empty Gate QA") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

        click("Empty Gate QA")
        waitForText("QA passed: walk test next")
        assertTrue(settings.emptySceneValidation().validated)

        click("Reset Counts")
        waitForText("Reset this camera count and clear pending local uploads?")
        // onNodeWithText matches the whole text by default, so this finds the dialog's Reset and
        // not Reset Counts.
        rule.onNodeWithText("Reset").performClick()
        // The settings flag and the status store's copy of it are each waited for before the
        // status is read.
        rule.waitUntil(5_000) { settings.isCommissioningResetDone() }
        rule.waitUntil(5_000) { RuntimeStatusStore(rule.activity).read().commissioningResetDone }
        val status = RuntimeStatusStore(rule.activity).read()
        // In order: in, out, occupancy and pending uploads, which were 5, 2, 3 and 1 before the
        // reset.
        assertEquals(listOf(0, 0, 0, 0), listOf(status.inCount, status.outCount, status.occupancy, status.pendingUploads))
        assertEquals(settings.commissioningResetAt(), status.commissioningResetAt)
        assertEquals(0, LocalEventStore(rule.activity).stats(retentionDays = 90).totalEvents)

        click("Enable Official")
        rule.waitUntil(5_000) { settings.officialCountingEnabled() }
        // Enabling official counting must leave the QA and reset flags set.
        assertTrue(settings.emptySceneValidation().validated)
        assertTrue(settings.isCommissioningResetDone())

        click("Export Health")
        waitForText("acme-diagnostics-")
        // The export's result line is the bundle's file path; its single text is read and the file
        // is parsed as JSON.
        val path = rule.onNode(hasText("acme-diagnostics-", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text
        val bundle = JSONObject(File(path).readText())
        // The bundle carries the saved device ID, the official flag now on, and at least one
        // report check.
        assertEquals("gate-1", bundle.getJSONObject("settings").getString("deviceId"))
        assertTrue(bundle.getJSONObject("settings").getBoolean("officialCountingEnabled"))
        assertTrue(bundle.getJSONObject("commissioningReport").getJSONArray("checks").length() > 0)
    }
}
