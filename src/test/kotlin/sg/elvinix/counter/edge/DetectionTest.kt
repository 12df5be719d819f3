package sg.elvinix.counter.edge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy mode draws no pixels, and the detector must see them
class DetectionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A black 160x120 frame with a white 20x20 block, one cell of the made model's 8x8 grid once letterboxed to 384. */
    private fun frame(column: Int, row: Int): Bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLACK)
        Canvas(this).drawRect(column * 20f, row * 20f, column * 20f + 20f, row * 20f + 20f, Paint().apply { color = Color.WHITE })
    }

    @Test
    fun blockWalkingDownThroughDetectorTrackerAndEngineBecomesOneInEvent() {
        TinyYoloOnnxModel.install(context, size = AiPerformanceProfile.FAST.inputSize, grid = 8)
        val detector = FallbackPersonDetector(context, AiPerformanceProfile.FAST) // no yolo11n.tflite asset: ONNX runs
        val tracker = CentroidTracker()
        val engine = CountingEngine("gate-7", "people-overhead-yolo11n-int8-default")
        engine.replaceLines(listOf(DeviceSettings(context).countingLine()))

        val events = (0..5).flatMap { row ->
            val boxes = detector.detect(frame(column = 3, row = row))
            assertEquals("one person in row $row", 1, boxes.size)
            if (row == 0) {
                // letterbox pad 48 px, scale 2.4 undone: the block's own rectangle in 0..1 source coordinates
                val box = boxes.single()
                assertArrayEquals(floatArrayOf(0.375f, 0f, 0.5f, 20f / 120f), floatArrayOf(box.left, box.top, box.right, box.bottom), 1e-5f)
                assertTrue(box.confidence > 0.9f)
            }
            engine.processTracks(tracker.update(boxes, 10_000L + row * 300L))
        }

        assertEquals(DetectorRuntimeSnapshot("yolo11n-onnx-cpu-fast", ""), DetectorRuntimeState.snapshot())
        val track = tracker.snapshot(11_500L).single()
        val event = events.single()
        assertEquals(
            listOf("gate-7", "main-entry", "default-line", Direction.IN, track.id, "people-overhead-yolo11n-int8-default"),
            listOf(event.deviceId, event.zoneId, event.lineId, event.direction, event.trackId, event.modelVersion),
        )
        assertEquals(CountTotals("main-entry", "main-entry", 1, 1, 0), engine.totals().single())
    }

    @Test
    fun onnxStageFailuresFallOverAsWritten() {
        // An unreadable model: every provider is tried in order and each failure is named.
        File(context.filesDir, "yolo11n.onnx").writeBytes(byteArrayOf(1, 2, 3))
        val broken = assertThrows(IllegalStateException::class.java) { YoloOnnxPersonDetector(context).getRuntimeName() }
        assertTrue(broken.message!!, Regex("session: nnapi .*; xnnpack .*; cpu .*").containsMatchIn(broken.message!!))

        // A missing model (no file, no asset): the ONNX stage fails, DetectorRuntimeState names it, and the
        // EfficientDet fallback is tried; its failure (here its missing asset) reaches the caller, now and later.
        File(context.filesDir, "yolo11n.onnx").delete()
        val detector = FallbackPersonDetector(context, AiPerformanceProfile.FAST)
        repeat(2) {
            val error = assertThrows(FileNotFoundException::class.java) { detector.detect(frame(0, 0)) }
            assertEquals("efficientdet_lite0.tflite", error.message)
            assertEquals(DetectorRuntimeSnapshot("yolo11n-onnx-fast", "yolo11n.onnx"), DetectorRuntimeState.snapshot())
        }
    }

    @Test
    fun parserReadsBothLayoutsScoresRemovesPaddingAndSuppressesOverlaps() {
        // A 320x240 source letterboxed into 640: scale 2, 80 px of padding above and below.
        val letterbox = YoloLetterboxResult(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 2f, 0f, 80f)
        val anchors = listOf(
            floatArrayOf(320f, 320f, 100f, 200f, 0.9f), // kept
            floatArrayOf(330f, 320f, 100f, 200f, 0.8f), // overlaps the first: suppressed
            floatArrayOf(100f, 40f, 40f, 40f, 0.95f), // wholly in the top padding: dropped
            floatArrayOf(500f, 300f, 40f, 40f, 0.1f), // below the threshold
            floatArrayOf(100f, 300f, 40f, 80f, 0.6f), // kept
        )
        val expected = listOf(
            DetectionBox(135f / 320, 70f / 240, 185f / 320, 170f / 240, 0.9f, "person"),
            DetectionBox(40f / 320, 90f / 240, 60f / 320, 130f / 240, 0.6f, "person"),
        )
        fun parse(output: Array<FloatArray>, maxResults: Int = 30) =
            parseYoloDetections(normalizeYoloOutput(output), letterbox, 320, 240, scoreThreshold = 0.25f, maxResults = maxResults)

        val channelFirst = Array(5) { channel -> FloatArray(anchors.size) { anchors[it][channel] } }
        assertEquals(expected, parse(channelFirst))
        assertEquals(expected.take(1), parse(channelFirst, maxResults = 1))
        // Anchor-first ([N][C], N > 128, as YOLOv5 exports) is transposed; 85 channels mean objectness x class 0.
        val anchorFirst = Array(200) { FloatArray(85) }
        anchors.forEachIndexed { i, a -> a.copyInto(anchorFirst[i]); anchorFirst[i][5] = 1f }
        assertEquals(expected, parse(anchorFirst))
        anchorFirst[0][5] = 0.25f // 0.9 x 0.25 = 0.225 < 0.25: the first box goes, the overlapping one (0.8) takes its place
        assertEquals(listOf(expected[0].copy(left = 140f / 320, right = 190f / 320, confidence = 0.8f), expected[1]), parse(anchorFirst))
    }
}
