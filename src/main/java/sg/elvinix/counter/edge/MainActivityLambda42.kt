package sg.elvinix.counter.edge

import android.content.Context
import android.os.Handler
import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Runnable that calls bindCamera with the provider future, the lifecycle owner, the preview view
 * and the analysis executor. It also carries each value MainActivityLambda41 takes, with the same
 * types, so bindCamera needs no other source for them.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda42(
    val `$this_DisposableEffect`: DisposableEffectScope,
    val `$cameraProviderFuture`: ListenableFuture<ProcessCameraProvider>,
    val `$cameraProvider`: Ref.ObjectRef<ProcessCameraProvider?>,
    val `$camera`: Ref.ObjectRef<Camera?>,
    val `$lifecycleOwner`: LifecycleOwner,
    val `$previewView`: PreviewView,
    val `$analysisExecutor`: ExecutorService,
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
) : Runnable {
    /**
     * cameraProvider and camera are Ref boxes. Anything bindCamera stores in them stays readable
     * by every other holder of the same boxes after run returns.
     */
    override fun run() {
        bindCamera(
            `this_DisposableEffect` = `$this_DisposableEffect`,
            cameraProviderFuture = `$cameraProviderFuture`,
            cameraProvider = `$cameraProvider`,
            camera = `$camera`,
            lifecycleOwner = `$lifecycleOwner`,
            previewView = `$previewView`,
            analysisExecutor = `$analysisExecutor`,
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
          )
      }
}
