/*
 * Runs a YOLO ONNX model over Android bitmaps to produce detection boxes, choosing an ONNX Runtime
 * execution provider on first use and falling back down a fixed provider order when inference
 * fails. The first call lazily copies the model out of assets and builds a session with the first
 * provider that loads. Each bitmap is letterboxed, turned into a normalized planar float tensor
 * and run through the session, and the output goes to parseYoloDetections. On failure, a
 * synchronized switch builds a session from the later providers, publishes it through a volatile
 * field and closes the failed one, so every later call uses the replacement.
 */
package sg.elvinix.counter.edge

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.providers.NNAPIFlags
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.nio.FloatBuffer
import java.util.EnumSet

class YoloOnnxPersonDetector(
    private val context: Context,
    private val profile: AiPerformanceProfile = AiPerformanceProfile.BALANCED,
    private val tuning: VisionTuning = VisionTuning(),
) : PersonDetector {
    private data class OnnxSessionRuntime(
        val session: OrtSession,
        val provider: String,
        val inputName: String,
    )

    /**
     * The default configure is a no-op, so a candidate built with only a name adds no provider to
     * the options.
     */
    private data class OnnxProviderCandidate(
        val name: String,
        val configure: (OrtSession.SessionOptions) -> Unit = {},
    )

    private val environment = OrtEnvironment.getEnvironment()
    /**
     * Built on first access. It throws IllegalStateException if every provider fails, and that
     * exception reaches whichever call touched it first.
     */
    private val initialRuntime: OnnxSessionRuntime by lazy { createRuntime(startAfterProvider = null) }

    /**
     * Written under the lock in switchRuntimeAfterFailure but read without one, so it is volatile
     * to make the swap visible to other threads.
     */
    @Volatile
    private var replacementRuntime: OnnxSessionRuntime? = null

    /**
     * Reports the provider in use right now. For example, after NNAPI fails this reads
     * "yolo11n-onnx-xnnpack-" followed by the profile id.
     */
    fun getRuntimeName(): String {
        return "yolo11n-onnx-${activeRuntime().provider}-${profile.id}"
    }

    override fun detect(bitmap: Bitmap): List<DetectionBox> {
        // Captured once, so the recovery step knows which session actually failed even if another
        // thread swaps runtimes meanwhile.
        val runtime = activeRuntime()
        return runCatching {
            detectWithRuntime(bitmap, runtime)
        }.recoverCatching { error ->
            // The CPU provider is the last candidate, so there is nothing left to fall back to.
            if (runtime.provider == CPU_PROVIDER) throw error
            // Only one retry per call: if the fallback run also throws, getOrThrow rethrows that
            // second error.
            val fallback = switchRuntimeAfterFailure(runtime, error)
            detectWithRuntime(bitmap, fallback)
        }.getOrThrow()
    }

    private fun detectWithRuntime(
        bitmap: Bitmap,
        runtime: OnnxSessionRuntime,
    ): List<DetectionBox> {
        val inputSize = profile.inputSize
        val prepared = bitmap.toYoloLetterbox(inputSize)
        // Sized for three colour planes. For an input size of 640, that is 3 × 640 × 640 =
        // 1,228,800 floats.
        val input = FloatArray(3 * inputSize * inputSize)
        // Planar CHW layout: all red values, then all green, then all blue.
        var red = 0
        var green = inputSize * inputSize
        var blue = inputSize * inputSize * 2
        val pixels = IntArray(inputSize * inputSize)
        // Uses a row stride of inputSize, which relies on the letterboxed image being exactly
        // inputSize square.
        prepared.image.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)
        for (pixel in pixels) {
            input[red++] = Color.red(pixel) / 255f
            input[green++] = Color.green(pixel) / 255f
            input[blue++] = Color.blue(pixel) / 255f
        }
        // The letterbox bitmap is recycled once its pixels are copied, but prepared is still
        // passed on below for its letterbox data.
        prepared.image.recycle()
        val tensor = OnnxTensor.createTensor(
            environment,
            FloatBuffer.wrap(input),
            longArrayOf(1, 3, inputSize.toLong(), inputSize.toLong()),
        )

        // Both the input tensor and the session result are closed when parsing finishes or throws.
        return tensor.use {
            runtime.session.run(mapOf(runtime.inputName to tensor)).use { result ->
                val output = yoloOutput(result[0].value)
                parseYoloDetections(
                    output = output,
                    letterbox = prepared,
                    sourceWidth = bitmap.width,
                    sourceHeight = bitmap.height,
                    scoreThreshold = tuning.detectionThreshold(profile),
                    iouThreshold = IOU_THRESHOLD,
                    maxResults = MAX_RESULTS,
                )
            }
        }
    }

    private fun activeRuntime(): OnnxSessionRuntime = replacementRuntime ?: initialRuntime

    /**
     * Expects a [batch][channel][values] float array and uses only the first batch.
     */
    private fun yoloOutput(value: Any): Array<FloatArray> {
        val batches = value as? Array<*>
            ?: error("Unexpected YOLO output type: ${value::class.java.name}")
        val firstBatch = batches.firstOrNull() as? Array<*>
            ?: error("YOLO output batch is empty")
        val channels = firstBatch.mapIndexed { index, row ->
            row as? FloatArray ?: error("Unexpected YOLO output channel $index")
        }.toTypedArray()
        return normalizeYoloOutput(channels)
    }

    /**
     * Copies the model only when the file is missing or empty, so a zero-length leftover gets
     * rewritten.
     */
    private fun modelFile(): File {
        val output = File(context.filesDir, MODEL_FILE)
        if (!output.exists() || output.length() == 0L) {
            context.assets.open(MODEL_FILE).use { input -> FileOutputStream(output).use { input.copyTo(it) } }
        }
        return output
    }

    /**
     * With startAfterProvider "nnapi", dropWhile stops at nnapi and drop(1) removes it, leaving
     * xnnpack then cpu. With null, all candidates are tried. A name not in the list drops
     * everything, so the method throws.
     */
    private fun createRuntime(startAfterProvider: String?): OnnxSessionRuntime {
        val modelPath = modelFile().absolutePath
        val errors = mutableListOf<String>()
        // When falling back, only try the providers listed after the failed one.
        val candidates = providerCandidates()
            .dropWhile { startAfterProvider != null && it.name != startAfterProvider }
            .drop(if (startAfterProvider != null) 1 else 0)
        for (candidate in candidates) {
            val runtime = createSession(
                modelPath = modelPath,
                provider = candidate.name,
                errors = errors,
                configure = candidate.configure,
            )
            if (runtime != null) return runtime
        }
        // The message collects one "provider reason" entry per failed candidate.
        throw IllegalStateException("Unable to create YOLO ONNX session${errors.joinToString("; ", prefix = ": ")}")
    }

    @Synchronized
    private fun switchRuntimeAfterFailure(
        failedRuntime: OnnxSessionRuntime,
        failure: Throwable,
    ): OnnxSessionRuntime {
        val current = activeRuntime()
        // Runtimes are compared by provider name. If another thread has already replaced the
        // failed runtime, its replacement is reused instead of building another.
        if (current.provider != failedRuntime.provider) return current
        val failedRuntimeName = "yolo11n-onnx-${failedRuntime.provider}-${profile.id}"
        val fallback = createRuntime(startAfterProvider = failedRuntime.provider)
        // If createRuntime throws, this line and the error report are skipped, and the exception
        // leaves detect.
        replacementRuntime = fallback
        DetectorRuntimeState.markError(failedRuntimeName, failure)
        // Errors while closing the failed session are ignored, since the fallback is already in
        // place.
        runCatching { failedRuntime.session.close() }
        return fallback
    }

    /**
     * Returns null on any failure, recording it in errors so createRuntime can move to the next
     * candidate.
     */
    private fun createSession(
        modelPath: String,
        provider: String,
        errors: MutableList<String> = mutableListOf(),
        configure: (OrtSession.SessionOptions) -> Unit = {},
    ): OnnxSessionRuntime? = runCatching {
        // The options are closed once the session is made, or when making it fails.
        val session = OrtSession.SessionOptions().use { options ->
            options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            options.setIntraOpNumThreads(INTRA_OP_THREADS)
            options.setInterOpNumThreads(1)
            options.setMemoryPatternOptimization(true)
            configure(options)
            environment.createSession(modelPath, options)
        }
        // The model's first input name is used as the key when feeding the tensor.
        OnnxSessionRuntime(session = session, provider = provider, inputName = session.inputNames.first())
    }.onFailure {
        errors += "$provider ${it.message ?: it.javaClass.simpleName}"
    }.getOrNull()

    private fun providerCandidates(): List<OnnxProviderCandidate> {
        val candidates = mutableListOf<OnnxProviderCandidate>()
        // NNAPI is offered only on Android P (API 28) and later. On older devices the order starts
        // at XNNPACK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            candidates += OnnxProviderCandidate(NNAPI_PROVIDER) { options ->
                options.addNnapi(EnumSet.of(NNAPIFlags.USE_NCHW))
            }
        }
        candidates += OnnxProviderCandidate(XNNPACK_PROVIDER) { options ->
            options.addXnnpack(mapOf("intra_op_num_threads" to XNNPACK_THREADS.toString()))
        }
        candidates += OnnxProviderCandidate(CPU_PROVIDER)
        return candidates
    }

    companion object {
        private const val MODEL_FILE = "yolo11n.onnx"
        private const val MAX_RESULTS = 30
        private const val IOU_THRESHOLD = 0.45f
        private const val INTRA_OP_THREADS = 2
        private const val NNAPI_PROVIDER = "nnapi"
        private const val XNNPACK_PROVIDER = "xnnpack"
        private const val CPU_PROVIDER = "cpu"
        private const val XNNPACK_THREADS = 2
    }
}
