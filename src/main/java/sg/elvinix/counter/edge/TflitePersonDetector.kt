/*
 * Runs an on-device TensorFlow Lite object detector and keeps only person detections, as boxes
 * normalised to the 0..1 range of the frame. A CameraX ImageProxy is first repacked from its three
 * YUV planes into an NV21 array. That array is compressed to JPEG at quality 80 and decoded into a
 * Bitmap, which the Bitmap overload of detect then feeds to the model. The detector is built once
 * in the constructor with four threads, at most 20 results and the given score threshold, and is
 * reused for every call.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage

import androidx.camera.core.ImageProxy

import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.math.min

import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.core.BaseOptions
import org.tensorflow.lite.task.vision.detector.ObjectDetector

class TflitePersonDetector(
    context: Context,
    scoreThreshold: Float = 0.15f
) : PersonDetector {
    private val detector: ObjectDetector

    init {
        val options = ObjectDetector.ObjectDetectorOptions.builder()
            .setBaseOptions(BaseOptions.builder().setNumThreads(4).build())
            .setMaxResults(20)
            .setScoreThreshold(scoreThreshold)
            .build()
        // The model is loaded here, so a problem with the model file shows up when the detector is
        // constructed, not on the first frame.
        detector = ObjectDetector.createFromFileAndOptions(context, MODEL_FILE, options)
    }

    override fun detect(bitmap: Bitmap): List<DetectionBox> {
        val tensorImage = TensorImage.fromBitmap(bitmap)
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()

        // Of each detection's categories, the highest-scoring one labelled person in any letter
        // case is kept; detections without such a label are dropped.
        return detector.detect(tensorImage).mapNotNull { detection ->
            val category = detection.categories
                .filter { it.label.equals("person", ignoreCase = true) }
                .maxByOrNull { it.score }
                ?: return@mapNotNull null

            val box = detection.boundingBox
            // Pixel edges are divided by the bitmap size and clamped. For example, left -8 on a
            // 640-wide frame gives 0, and right 700 gives 1.
            DetectionBox(
                left = clamp01(box.left / width),
                top = clamp01(box.top / height),
                right = clamp01(box.right / width),
                bottom = clamp01(box.bottom / height),
                confidence = category.score,
                label = category.label
            )
        }
    }

    fun detect(image: ImageProxy): List<DetectionBox> {
        return detect(image.toBitmapSafe())
    }

    companion object {
        private const val MODEL_FILE = "efficientdet_lite0.tflite"
    }
}

fun ImageProxy.toBitmapSafe(): Bitmap {
    val nv21 = toNv21()
    val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
    val out = ByteArrayOutputStream()
    // Quality 80 makes this step lossy, so the model sees a recompressed frame.
    yuvImage.compressToJpeg(Rect(0, 0, width, height), 80, out)
    val jpegBytes = out.toByteArray()
    return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
}

// Packs the Y plane followed by interleaved V/U samples (NV21 layout).
private fun ImageProxy.toNv21(): ByteArray {
    // NV21 holds one Y byte per pixel plus one V/U pair per 2x2 block. For example, 640x480 gives
    // 307200 + 153600 = 460800 bytes.
    val ySize = width * height
    val uvSize = width * height / 2
    val nv21 = ByteArray(ySize + uvSize)

    val yPlane = planes[0]
    copyPlane(
        plane = yPlane,
        width = width,
        height = height,
        output = nv21,
        outputOffset = 0,
        pixelStrideOut = 1
    )

    val uPlane = planes[1]
    val vPlane = planes[2]
    // Integer halving, so an odd width or height drops the last chroma column or row.
    val chromaWidth = width / 2
    val chromaHeight = height / 2

    // V is written at even offsets after Y and U at odd ones, both with a step of 2, so the two
    // planes interleave in NV21 order.
    copyChromaPlane(
        plane = vPlane,
        width = chromaWidth,
        height = chromaHeight,
        output = nv21,
        outputOffset = ySize,
        pixelStrideOut = 2
    )
    copyChromaPlane(
        plane = uPlane,
        width = chromaWidth,
        height = chromaHeight,
        output = nv21,
        outputOffset = ySize + 1,
        pixelStrideOut = 2
    )

    return nv21
}

private fun copyPlane(
    plane: ImageProxy.PlaneProxy,
    width: Int,
    height: Int,
    output: ByteArray,
    outputOffset: Int,
    pixelStrideOut: Int
) {
    // Reads by absolute index on a duplicate, leaving the shared buffer's position untouched.
    val buffer = plane.buffer.duplicate()
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    var out = outputOffset

    for (row in 0 until height) {
        // Rows can be padded, so each row starts at row * rowStride, and pixelStride skips
        // interleaved samples within a row.
        val rowStart = row * rowStride
        for (col in 0 until width) {
            output[out] = buffer[rowStart + col * pixelStride]
            out += pixelStrideOut
        }
    }
}

private fun copyChromaPlane(
    plane: ImageProxy.PlaneProxy,
    width: Int,
    height: Int,
    output: ByteArray,
    outputOffset: Int,
    pixelStrideOut: Int
) {
    val buffer = plane.buffer.duplicate()
    val rowStride = plane.rowStride
    val pixelStride = plane.pixelStride
    var out = outputOffset

    for (row in 0 until height) {
        val rowStart = row * rowStride
        for (col in 0 until width) {
            // Indices at or past the end of the output are skipped, so this copy writes only
            // inside the array.
            if (out < output.size) {
                output[out] = buffer[rowStart + col * pixelStride]
            }
            out += pixelStrideOut
        }
    }
}

/**
 * Clamps to [0, 1]. For example, -0.2 gives 0 and 1.3 gives 1.
 */
internal fun clamp01(value: Float): Float = min(max(value, 0f), 1f)
