package sg.elvinix.counter.edge

import android.content.Context
import android.graphics.Bitmap

import androidx.camera.core.ImageProxy

import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.core.BaseOptions
import org.tensorflow.lite.task.vision.detector.ObjectDetector

/**
 * The detector applies scoreThreshold before any person filtering happens here.
 */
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
        detector = ObjectDetector.createFromFileAndOptions(context, MODEL_FILE, options)
    }

    override fun detect(bitmap: Bitmap): List<DetectionBox> {
        val tensorImage = TensorImage.fromBitmap(bitmap)
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()

        // Non-person detections are dropped, and each kept box uses its best-scoring person
        // category.
        return detector.detect(tensorImage).mapNotNull { detection ->
            val category = detection.categories
                .filter { it.label.equals("person", ignoreCase = true) }
                .maxByOrNull { it.score }
                ?: return@mapNotNull null

            // Pixel edges divided by bitmap size give 0..1 values, so left 320 on a 640-wide frame
            // is 0.5.
            val box = detection.boundingBox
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

    /**
     * Each call re-encodes the frame through JPEG, which costs more than passing a bitmap.
     */
    fun detect(image: ImageProxy): List<DetectionBox> {
        val bitmap = image.toBitmapSafe()
        return detect(bitmap)
    }

    companion object {
        private const val MODEL_FILE = "efficientdet_lite0.tflite"
    }
}
