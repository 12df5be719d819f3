package sg.elvinix.counter.edge

import android.content.Context
import android.os.Handler
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Frame analyzer whose Ref and atomic fields are shared boxes. State written while handling one
 * frame is seen by the next call and by any other code holding the same boxes.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda41(
    val `$timestamp`: Ref.LongRef,
    val `$performanceProfile`: AiPerformanceProfile,
    val `$busy`: AtomicBoolean,
    val `$pending`: Ref.ObjectRef<RuntimeStatus?>,
    val `$context`: Context,
    val `$tuning`: VisionTuning,
    val `$detectionZone`: DetectionZone,
    val `$tracker`: CentroidTracker,
    val `$queuedBenchmarkFrames`: ArrayDeque<Long>,
    val `$mainHandler`: Handler,
    val `$engine`: CountingEngine,
    val `$hasCalibration`: (Map<String?, FeatureCentroid>?) -> Unit,
    val `$lastResult`: Ref.ObjectRef<RuntimeStatus?>,
) : ImageAnalysis.Analyzer {
    /**
     * CameraX calls this on the analysis executor once per frame. p0 is handed on, and CameraX
     * delivers no further frames until that image is closed.
     */
    override fun analyze(p0: ImageProxy) {
        analyzeFrame(
            timestamp = `$timestamp`,
            performanceProfile = `$performanceProfile`,
            busy = `$busy`,
            pending = `$pending`,
            context = `$context`,
            tuning = `$tuning`,
            detectionZone = `$detectionZone`,
            tracker = `$tracker`,
            queuedBenchmarkFrames = `$queuedBenchmarkFrames`,
            mainHandler = `$mainHandler`,
            engine = `$engine`,
            hasCalibration = `$hasCalibration`,
            lastResult = `$lastResult`,
            imageProxy = p0,
          )
      }
}
