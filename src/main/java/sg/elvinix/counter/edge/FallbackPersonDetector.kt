/*
 * Detects people in a bitmap by trying up to three detectors in turn: a YOLO TFLite model if its
 * asset exists, then a YOLO ONNX detector, then a lazily built TFLite detector reported as
 * "efficientdet-lite0-fallback". A detector that fails to construct is recorded and left null, so
 * it is skipped. A detector that fails during detect sets a volatile flag, so later calls skip it
 * for the rest of this object's life. Each successful call reports the name of the detector that
 * served it to DetectorRuntimeState.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.graphics.Bitmap

class FallbackPersonDetector(
    context: Context,
    private val profile: AiPerformanceProfile = AiPerformanceProfile.BALANCED,
    private val tuning: VisionTuning = VisionTuning(),
) : PersonDetector {
    /**
     * Set when the ONNX path throws during detect. It also gates the TFLite YOLO path, so once
     * set, every later call goes straight to the fallback detector.
     */
    @Volatile private var useFallback = false
    /**
     * Built only when the model asset can be opened. A constructor exception is recorded and gives
     * null, so detect skips this path.
     */
    private val yoloTflite = if (hasAsset(context, YOLO_TFLITE_MODEL)) {
        runCatching { YoloTflitePersonDetector(context, profile, tuning) }
            .onFailure { DetectorRuntimeState.markError("yolo11n-tflite-init", it) }
            .getOrNull()
    } else {
        null
    }
    /**
     * Built unconditionally. A failed init is recorded and leaves null, which routes detect
     * straight to the fallback.
     */
    private val yolo = runCatching { YoloOnnxPersonDetector(context, profile, tuning) }
        .onFailure { DetectorRuntimeState.markError("yolo11n-onnx-init", it) }
        .getOrNull()
    /**
     * Lazy, so this model loads only on the first call that actually needs it.
     */
    private val fallback by lazy { TflitePersonDetector(context, tuning.detectionThreshold(profile)) }
    /**
     * Cleared after the first TFLite YOLO detect failure and never set back to true.
     */
    @Volatile private var useTflite = true

    override fun detect(bitmap: Bitmap): List<DetectionBox> {
        yoloTflite?.takeIf { useTflite && !useFallback }?.let { active ->
            return runCatching { active.detect(bitmap) }
                .onSuccess { DetectorRuntimeState.markActive("yolo11n-tflite-${profile.id}") }
                .getOrElse { error ->
                    useTflite = false
                    DetectorRuntimeState.markError("yolo11n-tflite-${profile.id}", error)
                    // The failing frame is retried on the next path, so the caller still gets a
                    // result for this bitmap.
                    detectWithOnnxOrFallback(bitmap)
                }
        }
        return detectWithOnnxOrFallback(bitmap)
    }

    private fun detectWithOnnxOrFallback(bitmap: Bitmap): List<DetectionBox> {
        yolo?.takeIf { !useFallback }?.let { activeYolo ->
            return runCatching { activeYolo.detect(bitmap) }
                .onSuccess { DetectorRuntimeState.markActive(activeYolo.getRuntimeName()) }
                .getOrElse { error ->
                    // Named without the session, which a missing or unreadable model never opens.
                    DetectorRuntimeState.markError("yolo11n-onnx-${profile.id}", error)
                    // The flag is sticky: one ONNX failure disables both YOLO paths for all later
                    // frames.
                    useFallback = true
                    fallback.detect(bitmap).also {
                        DetectorRuntimeState.markActive("efficientdet-lite0-fallback")
                    }
                }
        }
        return fallback.detect(bitmap).also {
            DetectorRuntimeState.markActive("efficientdet-lite0-fallback")
        }
    }

    /**
     * Opens the asset and closes it again. Any exception, such as a missing file, gives false.
     */
    private fun hasAsset(context: Context, name: String): Boolean =
        runCatching { context.assets.open(name).use { true } }.getOrDefault(false)

    companion object {
        private const val YOLO_TFLITE_MODEL = "yolo11n.tflite"
    }
}
