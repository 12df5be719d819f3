/*
 * Turns a runtime status into the label, message and quality tier shown for the active detector.
 * The checks run in a fixed order. An idle service or an unbound camera wins over any error. An
 * error wins over the detector name. Names are then matched by prefix, with exact matches last.
 */
package sg.elvinix.counter.edge

object DetectorRuntimePolicy {
    fun evaluate(status: RuntimeStatus): DetectorRuntimeGuidance {
        // If either flag is false the result is Loading, even when detectorError is set.
        if (!status.serviceRunning || !status.cameraBound) {
            return DetectorRuntimeGuidance(
                label = "Detector idle",
                message = "Start preview to verify the active AI detector.",
                quality = DetectorRuntimeQuality.Loading,
            )
        }
        // Because the check is isNotBlank, an error made only of whitespace is ignored and the
        // name checks run instead.
        if (status.detectorError.isNotBlank()) {
            return DetectorRuntimeGuidance(
                label = "Detector error",
                message = status.detectorError,
                quality = DetectorRuntimeQuality.Blocked,
            )
        }
        // A name that matches no branch becomes its own label and gets Fallback quality.
        return when {
            // The prefix match is case-sensitive, so "YOLO11n-tflite" goes to the else branch.
            status.detectorName.startsWith("yolo11n-tflite", ignoreCase = false) -> DetectorRuntimeGuidance(
                label = "YOLO TFLite",
                message = "Production detector active.",
                quality = DetectorRuntimeQuality.Production,
            )
            status.detectorName.startsWith("yolo11n-onnx", ignoreCase = false) -> DetectorRuntimeGuidance(
                label = yoloOnnxLabel(status.detectorName),
                message = "Production detector active.",
                quality = DetectorRuntimeQuality.Production,
            )
            status.detectorName.startsWith("efficientdet", ignoreCase = false) -> DetectorRuntimeGuidance(
                label = "EfficientDet fallback",
                message = "Fallback detector active; validate carefully before go-live.",
                quality = DetectorRuntimeQuality.Fallback,
            )
            // These are exact matches; "initializing" is the starting name that
            // DetectorRuntimeState holds.
            status.detectorName == "none" || status.detectorName == "initializing" -> DetectorRuntimeGuidance(
                label = "Detector loading",
                message = "Waiting for first inference result.",
                quality = DetectorRuntimeQuality.Loading,
            )
            else -> DetectorRuntimeGuidance(
                label = status.detectorName,
                message = "Unknown detector runtime; export diagnostics if accuracy is poor.",
                quality = DetectorRuntimeQuality.Fallback,
            )
        }
    }

    /**
     * Finds the backend from markers with a hyphen on each side, and the first match wins. For
     * example, "yolo11n-onnx-nnapi-cpu-x" gives "YOLO ONNX NNAPI". A name that ends in "-cpu" has
     * no trailing hyphen, so it gives plain "YOLO ONNX".
     */
    private fun yoloOnnxLabel(detectorName: String): String = when {
        detectorName.contains("-nnapi-") -> "YOLO ONNX NNAPI"
        detectorName.contains("-xnnpack-") -> "YOLO ONNX XNNPACK"
        detectorName.contains("-cpu-") -> "YOLO ONNX CPU"
        else -> "YOLO ONNX"
    }
}
