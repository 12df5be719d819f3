package sg.elvinix.counter.edge

import BackendStub
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The counter service with the camera and model stand-ins (stubs/) watching pictures made here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowProcessCameraProvider::class, ShadowStandInImageAnalysis::class, ShadowJpegYuvImage::class])
class CameraCountingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()
    private val context get() = rule.activity
    private val stub = BackendStub(0, "device-token-1")
    private var service: ServiceController<EdgeCounterService>? = null

    @Before
    fun camera() {
        CameraStandIn.frames = folder.root
        TinyYoloOnnxModel.install(context, size = 384, grid = 16)
    }

    @After
    fun stop() {
        service?.destroy()
        CameraStandIn.frames = null
        stub.stop()
    }

    /** A black 320x240 picture, with a white 20x20 block (a model cell's size) at the given top and left when there is one. */
    private fun picture(name: String, top: Int?, left: Int = 140) {
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        if (top != null) Canvas(bitmap).drawRect(left.toFloat(), top.toFloat(), left + 20f, top + 20f, Paint().apply { color = Color.WHITE })
        File(folder.root, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun startCounter(officialCounting: Boolean, aiProfile: AiPerformanceProfile = AiPerformanceProfile.FAST) {
        val settings = DeviceSettings(context)
        settings.save(
            DeviceCredentials("http://127.0.0.1:${stub.port()}", "gate-1", "device-token-1", "event-1"),
            aiDetectionEnabled = true, officialCountingEnabled = officialCounting, aiProfile = aiProfile,
        )
        // Official counting arms only once counts are reset and Empty Gate QA and the walk test have passed.
        if (officialCounting) settings.run {
            markCommissioningReset()
            markEmptySceneValidated(RuntimeStatus())
            markPreviewTrialDirection(Direction.IN)
            markPreviewTrialDirection(Direction.OUT)
        }
        service = Robolectric.buildService(EdgeCounterService::class.java).create()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 40_000_000_000L
        while (!condition()) {
            assertTrue("timed out waiting for $what: ${RuntimeStatusStore(context).read().lastError}", System.nanoTime() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    @Test
    fun walkAcrossTheLineIsStoredUploadedAndMarkedUploaded() {
        // An empty doorway (through the counter's 10 s warmup), one walking down through it and out, the doorway empty
        // again (long enough for the tracker to let that person go), then one walking back up, and a long empty doorway
        // before the pictures loop: 120 + 28 + 40 + 28 + 150 frames, about 37 seconds. The shape lies across model cells
        // and moves 16 rows a step.
        repeat(120) { picture("a%03d".format(it), top = null) }
        (0..13).forEach { step -> repeat(2) { picture("b%02d$it".format(step), top = 6 + step * 16, left = 196) } }
        repeat(40) { picture("c%03d".format(it), top = null) }
        (13 downTo 0).forEach { step -> repeat(2) { picture("d%02d$it".format(13 - step), top = 6 + step * 16, left = 196) } }
        repeat(150) { picture("e%03d".format(it), top = null) }
        // Saving the totals fails on the first crossing, as a full disk would fail it; counting goes on.
        val store = LocalEventStore(context)
        store.writableDatabase.execSQL("CREATE TRIGGER fail_once BEFORE INSERT ON count_totals BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        startCounter(officialCounting = true)
        waitFor("the IN stored") { store.recentEvents(10).any { it.direction == "in" } }
        store.writableDatabase.execSQL("DROP TRIGGER fail_once")

        waitFor("an IN and an OUT uploaded") {
            store.recentEvents(10).let { events -> events.map { it.direction }.containsAll(listOf("in", "out")) && events.all { it.uploadedAt.isNotBlank() } }
        }
        assertEquals("one person is counted once each way", listOf("in", "out"), store.recentEvents(10).map { it.direction }.sorted())
        val status = RuntimeStatusStore(context).read()
        assertTrue(status.cameraBound && status.countingArmed)
        assertEquals("yolo11n-onnx-cpu-fast", status.detectorName)
        val uploaded = stub.events.values.toList()
        assertTrue(uploaded.toString(), uploaded.any { "\"direction\":\"in\"" in it } && uploaded.any { "\"direction\":\"out\"" in it })
        assertTrue(stub.requests.toString(), "POST /api/v2/devices/gate-1/count-events -> 200" in stub.requests)
    }

    @Test
    fun emptyGateQaWithAShapeStandingAtTheLineFailsAndSaysWhy() {
        picture("standing", top = 120)
        startCounter(officialCounting = false)
        waitFor("30 sampled frames") { RuntimeStatusStore(context).read().recentInferenceFrames >= 30 }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Empty Gate QA") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Empty Gate QA").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("QA failed: Empty count gate has 1 tracks", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(DeviceSettings(context).emptySceneValidation().validated)
    }

    @Test
    fun aTokenSavedWhileTheCounterRunsOutlivesTheSensitiveAiRecovery() {
        picture("empty", top = null)
        startCounter(officialCounting = false, aiProfile = AiPerformanceProfile.BALANCED)
        val settings = DeviceSettings(context)
        settings.save(settings.credentials()!!.copy(token = "device-token-2"))
        waitFor("the Sensitive AI recovery") { settings.aiProfile() == AiPerformanceProfile.ACCURATE }
        assertEquals("device-token-2", settings.credentials()?.token)
    }
}
