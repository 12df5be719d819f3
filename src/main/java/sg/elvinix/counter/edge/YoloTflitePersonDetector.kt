/*
 * Detects objects in a bitmap with a YOLO TFLite model and returns detection boxes. The
 * interpreter is built lazily on the first detect call, from a model file copied out of app
 * assets, with its input resized to the profile's square size. Each detect call letterboxes the
 * bitmap and packs its RGB values as floats in 0..1 into a direct buffer. It then runs the model
 * into an array shaped from the output tensor. Finally it passes the first batch entry, the
 * letterbox and a threshold from tuning to the parser.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.InterpreterApi

/**
 * YOLO person detector backed by a TFLite float32 model (yolo11n.tflite).
 */
class YoloTflitePersonDetector(
    private val context: Context,
    private val profile: AiPerformanceProfile = AiPerformanceProfile.BALANCED,
    private val tuning: VisionTuning = VisionTuning(),
) : PersonDetector {

    /**
     * Because this is lazy, copying the model and allocating tensors happen on the first detect
     * call, not at construction.
     */
    private val interpreter: InterpreterApi by lazy {
        InterpreterApi.create(
            modelFile(),
            InterpreterApi.Options().setNumThreads(4),
        ).also { api ->
            api.resizeInput(0, intArrayOf(1, profile.inputSize, profile.inputSize, 3))
            api.allocateTensors()
        }
    }

    override fun detect(bitmap: Bitmap): List<DetectionBox> {
        val size = profile.inputSize
        val letterboxedInput = bitmap.toYoloLetterbox(size)
        // For an input size of 640 this is 640*640*3*4 = 4,915,200 bytes, in native byte order.
        val input = ByteBuffer.allocateDirect(1 * size * size * 3 * FLOAT_BYTES)
            .order(ByteOrder.nativeOrder())
        val pixels = IntArray(size * size)
        letterboxedInput.image.getPixels(pixels, 0, size, 0, 0, size, size)
        // Pixels are written row by row, three floats each, which matches the 1 x size x size x 3
        // input shape set at interpreter creation.
        for (pixel in pixels) {
            input.putFloat(Color.red(pixel) / 255f)
            input.putFloat(Color.green(pixel) / 255f)
            input.putFloat(Color.blue(pixel) / 255f)
        }
        // Only the letterbox image is freed here; the letterbox is still passed to the parser
        // below.
        letterboxedInput.image.recycle()
        // After the loop the buffer position is at the end, so it must be rewound for the
        // interpreter to read from the start.
        input.rewind()

        val output = outputArray()
        interpreter.run(input, output)
        return parseYoloDetections(
            output = normalizeYoloOutput(output[0]),
            letterbox = letterboxedInput,
            sourceWidth = bitmap.width,
            sourceHeight = bitmap.height,
            scoreThreshold = tuning.detectionThreshold(profile),
        )
    }

    private fun outputArray(): Array<Array<FloatArray>> {
        val shape = interpreter.getOutputTensor(0).shape()
        // Any output rank other than 3 throws IllegalStateException.
        check(shape.size == 3) { "Unexpected TFLite YOLO output shape: ${shape.joinToString("x")}" }
        return Array(shape[0]) { Array(shape[1]) { FloatArray(shape[2]) } }
    }

    /** Copies the bundled model asset into app storage once, since the interpreter needs a file. */
    private fun modelFile(): File {
        val outFile = File(context.filesDir, MODEL_FILE)
        // An empty file is treated as missing and copied again.
        if (!outFile.exists() || outFile.length() == 0L) {
            context.assets.open(MODEL_FILE).use { input ->
                FileOutputStream(outFile).use { output -> input.copyTo(output) }
            }
        }
        return outFile
    }

    companion object {
        private const val MODEL_FILE = "yolo11n.tflite"
        private const val FLOAT_BYTES = 4
    }
}
