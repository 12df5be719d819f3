/*
 * Feeds frames from either the device's back camera (through CameraX) or an RTSP stream into a
 * throttled person detector, then tracks the detections and publishes them. Frames reach
 * analyzeFrame on the analyzer executor or on the RTSP source's callback. It records timing and,
 * when detection is on and the profile's interval has passed, decodes one bitmap and hands it to a
 * single-thread inference executor. The inferenceInFlight flag stops a second inference from being
 * claimed until the first releases it. The inference thread filters detections by zone and updates
 * the tracker and DetectionState, while processFrame and stats are polled separately to read
 * tracks and counters. start must be called before frames flow, and close shuts everything down
 * once.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared by every pipeline in the process so each tracker gets its own id prefix in base 36: the
 * third pipeline gets "p3" and the thirty-sixth gets "p10".
 */
private val PIPELINE_SESSION_COUNTER = AtomicLong(0)

class CameraVisionPipeline(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val detectionEnabled: () -> Boolean = { false },
    private val aiProfile: () -> AiPerformanceProfile = { AiPerformanceProfile.BALANCED },
    private val visionTuning: () -> VisionTuning = { VisionTuning() },
    private val detectionZone: () -> DetectionZone = { DetectionZone.fullFrame() },
    private val rtspUrl: String? = null
) : VisionPipeline {
    // Analysis and inference run on separate threads so a slow detection never blocks frame
    // intake, which keeps counting and skipping frames meanwhile.
    private val analyzerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val inferenceExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val cameraBound = AtomicBoolean(false)
    // Claimed by compareAndSet in analyzeFrame and released by whichever path ends or abandons
    // that inference, so a claim that is never released would stop all further detection.
    private val inferenceInFlight = AtomicBoolean(false)
    // Set only once, by close; every entry point checks it first.
    private val closed = AtomicBoolean(false)

    // Built from the tuning at construction time, so later tuning changes reach the detector and
    // the stats but not these tracker thresholds.
    private val tracker = visionTuning().normalized().let { tuning ->
        CentroidTracker(
            idPrefix = "p" + PIPELINE_SESSION_COUNTER.incrementAndGet().toString(36),
            highConfidenceThreshold = tuning.trackStartConfidence,
            lowConfidenceThreshold = tuning.trackContinueConfidence,
            maxMisses = tuning.maxTrackMisses
        )
    }
    private val detectionQualityMeter = DetectionQualityMeter()

    private val framesSeen = AtomicLong(0)
    private val framesAnalyzed = AtomicLong(0)
    private val detectionsSeen = AtomicLong(0)
    private val detectionsRejectedByZone = AtomicLong(0)
    // Wall-clock time of the last frame; processFrame compares its own frameTimestampMs against
    // this, so callers must use the same clock.
    private val lastFrameTimestampMs = AtomicLong(0)
    private val skippedInferenceFrames = AtomicLong(0)
    private val lastInferenceStartedAtMs = AtomicLong(0)
    private val lastInferenceLatencyMs = AtomicLong(0)
    private val lastInferenceCompletedAtMs = AtomicLong(0)

    @Volatile
    private var analysisUseCase: ImageAnalysis? = null

    @Volatile
    private var previewUseCase: Preview? = null

    @Volatile
    private var detector: PersonDetector? = null

    // Together with detectorTuning, this is the cache key that decides whether detectPeople can
    // reuse the current detector.
    @Volatile
    private var detectorProfile: AiPerformanceProfile? = null

    @Volatile
    private var detectorTuning: VisionTuning? = null

    private val frameSize = AtomicReference(0 to 0)
    private val error = AtomicReference<String?>(null)
    // Both deques hold the completion times from the last five seconds and are guarded by
    // synchronizing on the deque itself.
    private val frameTimes = ArrayDeque<Long>()
    private val inferenceTimes = ArrayDeque<Long>()
    @Volatile
    private var lastInferenceAtMs = 0L
    private var networkSource: RtspFrameSource? = null
    // Compared against elapsedRealtime, not wall-clock time.
    private var lastNetworkPreviewAtMs = 0L
    @Volatile
    private var latestTracks: List<Track> = emptyList()
    @Volatile
    private var latestBoxes: List<DetectionBox> = emptyList()

    fun start() {
        if (closed.get()) return
        // RTSP mode bypasses CameraX entirely; cameraBound becomes true only once the first
        // network frame arrives.
        if (rtspUrl != null) {
            networkSource = RtspFrameSource(
                url = rtspUrl,
                onFrame = ::analyzeNetworkFrame,
                onError = { message ->
                    if (!closed.get()) {
                        // Marking the source unbound makes processFrame return no tracks until a
                        // later frame sets it again; the shared preview is also cleared.
                        cameraBound.set(false)
                        error.set(message)
                        NetworkCameraPreview.publish(null)
                    }
                }
            ).also(RtspFrameSource::start)
            return
        }

        // The provider listener runs on the main executor, where CameraX binding must happen.
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                // close may have run while the provider was still loading; binding afterwards
                // would restart a closed pipeline.
                if (closed.get()) return@addListener

                runCatching {
                    val provider = providerFuture.get()
                    // KEEP_ONLY_LATEST drops frames that arrive while analyze is still holding the
                    // previous image.
                    val newAnalysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                        .build()
                    val newPreview = Preview.Builder().build()

                    newAnalysis.setAnalyzer(analyzerExecutor, ::analyze)
                    // Any earlier preview is detached and all use cases are unbound first, so
                    // calling start again replaces the binding instead of stacking a second one.
                    previewUseCase?.let(ServiceCameraPreview::detachPreview)
                    provider.unbindAll()
                    ServiceCameraPreview.attachPreview(newPreview)
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        newPreview,
                        newAnalysis
                    )
                    // These fields are set only after a successful bind, so close never acts on
                    // use cases that failed to bind.
                    analysisUseCase = newAnalysis
                    previewUseCase = newPreview
                    cameraBound.set(true)
                    error.set(null)
                }.onFailure { failure ->
                    cameraBound.set(false)
                    // Some exceptions have no message; the class name keeps the error from being
                    // null.
                    error.set(failure.message ?: failure.javaClass.simpleName)
                }
            },
            ContextCompat.getMainExecutor(context)
        )
    }

    // Returns the tracker's current snapshot rather than running detection itself; tracks only
    // change when runInference feeds the tracker.
    override fun processFrame(frameTimestampMs: Long): List<Track> {
        if (closed.get()) return emptyList()
        // A network stream counts as lost when no frame arrived within the last two seconds.
        if (rtspUrl != null && (!cameraBound.get() || frameTimestampMs - lastFrameTimestampMs.get() > 2_000L)) return emptyList()
        if (!detectionEnabled()) return emptyList()

        val tracks = tracker.snapshot(frameTimestampMs)
        latestTracks = tracks
        // DetectionState is pushed only when there is something to show; analyzeFrame is what
        // clears it when detection is turned off.
        if (tracks.isNotEmpty() || latestBoxes.isNotEmpty()) {
            DetectionState.update(latestBoxes, tracks)
        }
        return tracks
    }

    override fun stats(): PipelineStats {
        val size = frameSize.get()
        val detectorStats = DetectorRuntimeState.snapshot()
        val profile = aiProfile()
        val tuning = visionTuning().normalized()
        val trackerStats = tracker.stats()
        val detectionStats = detectionQualityMeter.stats()
        val baseStats = PipelineStats(
            cameraBound = cameraBound.get(),
            aiDetectionEnabled = detectionEnabled(),
            aiProfile = profile.id,
            detectionScoreThreshold = tuning.detectionThreshold(profile),
            trackStartConfidence = tuning.trackStartConfidence,
            trackContinueConfidence = tuning.trackContinueConfidence,
            maxTrackMisses = tuning.maxTrackMisses,
            detectorName = detectorStats.name,
            detectorError = detectorStats.lastError,
            frameWidth = size.first,
            frameHeight = size.second,
            framesSeen = framesSeen.get(),
            framesAnalyzed = framesAnalyzed.get(),
            detectionsSeen = detectionsSeen.get(),
            detectionsRejectedByZone = detectionsRejectedByZone.get(),
            recentInferenceFrames = detectionStats.recentInferenceFrames,
            recentDetectedFrames = detectionStats.recentDetectedFrames,
            recentDetectionCount = detectionStats.recentDetectionCount,
            recentDetectionAvgConfidence = detectionStats.recentDetectionAvgConfidence,
            recentDetectionMinConfidence = detectionStats.recentDetectionMinConfidence,
            recentDetectionMaxConfidence = detectionStats.recentDetectionMaxConfidence,
            activeTracks = trackerStats.activeTracks,
            stableTracks = trackerStats.stableTracks,
            projectedTracks = trackerStats.projectedTracks,
            totalTracksStarted = trackerStats.totalTracksStarted,
            totalTrackMatches = trackerStats.totalTrackMatches,
            totalTrackMisses = trackerStats.totalTrackMisses,
            totalTracksDropped = trackerStats.totalTracksDropped,
            totalDuplicateStartsSuppressed = trackerStats.totalDuplicateStartsSuppressed,
            recentTrackingFrames = trackerStats.recentTrackingFrames,
            recentDetections = trackerStats.recentDetections,
            recentTrackMatches = trackerStats.recentTrackMatches,
            recentNewTracks = trackerStats.recentNewTracks,
            recentTrackMisses = trackerStats.recentTrackMisses,
            recentTracksDropped = trackerStats.recentTracksDropped,
            recentDuplicateStartsSuppressed = trackerStats.recentDuplicateStartsSuppressed,
            recentTrackMatchRate = trackerStats.recentTrackMatchRate,
            recentTrackMissRate = trackerStats.recentTrackMissRate,
            recentTrackDropRate = trackerStats.recentTrackDropRate,
            lastDetections = trackerStats.lastDetections,
            lastTrackMatches = trackerStats.lastTrackMatches,
            lastNewTracks = trackerStats.lastNewTracks,
            lastDroppedTracks = trackerStats.lastDroppedTracks,
            lastFrameTimestampMs = lastFrameTimestampMs.get(),
            analysisFps = currentFps(),
            inferenceFps = currentInferenceFps(),
            inferenceInFlight = inferenceInFlight.get(),
            skippedInferenceFrames = skippedInferenceFrames.get(),
            lastInferenceStartedAtMs = lastInferenceStartedAtMs.get(),
            inferenceBusyMs = inferenceBusyMs(),
            lastInferenceLatencyMs = lastInferenceLatencyMs.get(),
            lastInferenceCompletedAtMs = lastInferenceCompletedAtMs.get(),
            overlayStaleMs = overlayStaleMs(),
            error = error.get() ?: detectorStats.lastError.takeIf { it.isNotBlank() }
        )
        // Health is judged from the fully filled-in stats and then merged in through copy, because
        // the policy needs every other field.
        val health = TrackingHealthPolicy.evaluate(baseStats)
        return baseStats.copy(
            trackingHealthStatus = health.status,
            trackingHealthMessage = health.message
        )
    }

    override fun close() {
        // compareAndSet makes concurrent or repeated close calls run the teardown only once.
        if (!closed.compareAndSet(false, true)) return
        networkSource?.close()
        if (rtspUrl != null) {
            NetworkCameraPreview.publish(null)
        }
        // The analyzer is cleared before unbinding so no new frames are delivered into executors
        // that are about to shut down.
        analysisUseCase?.clearAnalyzer()
        previewUseCase?.let(ServiceCameraPreview::detachPreview)
        if (rtspUrl == null) {
            // Unbinding must run on the main thread; a worker thread waits up to two seconds for
            // it.
            runOnMainThreadBlocking {
                runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
            }
        }
        analysisUseCase = null
        previewUseCase = null
        // shutdownNow interrupts running work, and queued inference tasks never run.
        analyzerExecutor.shutdownNow()
        inferenceExecutor.shutdownNow()
        cameraBound.set(false)
    }

    // The image is closed in finally even if decoding throws; with KEEP_ONLY_LATEST, CameraX
    // delivers no next frame until this image is closed.
    private fun analyze(image: ImageProxy) {
        try {
            // The decode lambda runs only if analyzeFrame claims an inference, so most frames are
            // never converted to a bitmap.
            analyzeFrame(image.width, image.height) {
                image.toBitmapSafe()
            }
        } finally {
            image.close()
        }
    }

    private fun analyzeNetworkFrame(width: Int, height: Int, decodeFrame: () -> Bitmap) {
        if (closed.get()) return
        // The first frame after start or after an error marks the stream as bound and clears the
        // previous error.
        if (!cameraBound.getAndSet(true)) {
            error.set(null)
        }
        val now = SystemClock.elapsedRealtime()
        var decoded = false
        // Preview frames are throttled and only published while the preview is visible.
        val shouldPublishPreview = NetworkCameraPreview.visible.get() &&
            now - lastNetworkPreviewAtMs >= 250L

        analyzeFrame(width, height) {
            val bitmap = decodeFrame()
            decoded = true
            if (shouldPublishPreview) {
                // The preview gets its own copy because the decoded bitmap goes to runInference,
                // which recycles it.
                publishNetworkPreview(bitmap.copy(Bitmap.Config.ARGB_8888, false), now)
            }
            bitmap
        }

        // When no inference claimed the frame, it is decoded just for the preview, and that bitmap
        // is handed over without copying.
        if (!decoded && shouldPublishPreview && !closed.get()) {
            publishNetworkPreview(decodeFrame(), now)
        }
    }

    // Takes ownership of the bitmap: it is either published or recycled here.
    private fun publishNetworkPreview(preview: Bitmap, timestampMs: Long) {
        if (closed.get() || !NetworkCameraPreview.visible.get()) {
            preview.recycle()
            return
        }
        // The throttle timestamp moves forward only when a preview is actually published.
        lastNetworkPreviewAtMs = timestampMs
        NetworkCameraPreview.publish(preview)
    }

    private fun analyzeFrame(width: Int, height: Int, decodeFrame: () -> Bitmap) {
        if (closed.get()) return
        var bitmap: Bitmap? = null
        var startedInference = false
        try {
            val now = System.currentTimeMillis()
            framesSeen.incrementAndGet()
            frameSize.set(width to height)
            lastFrameTimestampMs.set(now)
            recordFrameTime(now)

            // With detection off, tracks, boxes and DetectionState are cleared on every frame so
            // no stale overlay stays on screen.
            if (!detectionEnabled()) {
                latestTracks = emptyList()
                latestBoxes = emptyList()
                DetectionState.update(emptyList(), emptyList())
            } else if (now - lastInferenceAtMs >= aiProfile().inferenceIntervalMs) {
                if (inferenceInFlight.compareAndSet(false, true)) {
                    startedInference = true
                    lastInferenceAtMs = now
                    lastInferenceStartedAtMs.set(now)
                    bitmap = decodeFrame()
                } else {
                    // Counted only when the interval has passed but the previous inference is
                    // still running.
                    skippedInferenceFrames.incrementAndGet()
                }
            }
            // Counts every frame that gets this far without throwing, whether or not inference was
            // started.
            framesAnalyzed.incrementAndGet()
        } catch (throwable: Throwable) {
            error.set(
                if (rtspUrl != null) {
                    "Could not read RTSP frames."
                } else {
                    throwable.message ?: throwable.javaClass.simpleName
                }
            )
        } finally {
            // If decoding threw after the claim, the flag is released here; otherwise no later
            // frame could ever start inference.
            if (startedInference && bitmap == null) {
                lastInferenceStartedAtMs.set(0)
                inferenceInFlight.set(false)
            }
        }

        // Handing the frame over happens outside the try so that its bitmap is owned either by the
        // queued task or by this rejection path.
        bitmap?.let { frame ->
            try {
                inferenceExecutor.execute {
                    runInference(frame)
                }
            } catch (rejected: RejectedExecutionException) {
                error.set("Inference executor closed")
                frame.recycle()
                lastInferenceStartedAtMs.set(0)
                inferenceInFlight.set(false)
            }
        }
    }

    private fun runInference(bitmap: Bitmap) {
        // A task queued before close still releases the bitmap and the claim.
        if (closed.get()) {
            bitmap.recycle()
            lastInferenceStartedAtMs.set(0)
            inferenceInFlight.set(false)
            return
        }

        val inferenceStartedAtMs = System.currentTimeMillis()
        try {
            // Profile and tuning are read fresh for each inference, so detectPeople rebuilds the
            // detector when either one changes.
            val detections = detectPeople(bitmap, aiProfile(), visionTuning().normalized())
            val zone = detectionZone().normalized()
            val scopedDetections = detections.filter { zone.contains(it.centerX, it.centerY) }
            detectionQualityMeter.record(scopedDetections)
            detectionsSeen.addAndGet(scopedDetections.size.toLong())
            // The coercion keeps the rejection counter from going down even if the filter ever
            // returns more items than it was given.
            detectionsRejectedByZone.addAndGet((detections.size - scopedDetections.size).coerceAtLeast(0).toLong())
            val inferenceCompletedAtMs = System.currentTimeMillis()
            lastInferenceLatencyMs.set(inferenceCompletedAtMs - inferenceStartedAtMs)
            lastInferenceCompletedAtMs.set(inferenceCompletedAtMs)
            recordInferenceTime(inferenceCompletedAtMs)
            // If close happened during detection, the tracker and the shared state are left
            // untouched.
            if (!closed.get()) {
                val tracks = tracker.update(scopedDetections, inferenceCompletedAtMs)
                latestBoxes = scopedDetections
                latestTracks = tracks
                DetectionState.update(scopedDetections, tracks)
            }
        } catch (throwable: Throwable) {
            error.set(throwable.message ?: throwable.javaClass.simpleName)
        } finally {
            // Whether detection succeeds or fails, the bitmap is recycled and the claim released
            // so the next eligible frame can start.
            bitmap.recycle()
            lastInferenceStartedAtMs.set(0)
            inferenceInFlight.set(false)
        }
    }

    @Throws(IOException::class)
    private fun detectPeople(
        bitmap: Bitmap,
        profile: AiPerformanceProfile,
        tuning: VisionTuning
    ): List<DetectionBox> {
        // The cached detector is reused only while both the profile and the normalized tuning are
        // equal to those it was built with; any change creates a new FallbackPersonDetector and
        // caches it.
        val selected = detector?.takeIf { detectorProfile == profile && detectorTuning == tuning }
            ?: FallbackPersonDetector(context, profile, tuning).also { next ->
                detector = next
                detectorProfile = profile
                detectorTuning = tuning
            }
        return selected.detect(bitmap)
    }

    private fun recordFrameTime(timestampMs: Long) {
        synchronized(frameTimes) {
            frameTimes.addLast(timestampMs)
            // Drops timestamps more than 5_000 ms older than the newest one, so the window covers
            // about five seconds.
            while (frameTimes.isNotEmpty() && timestampMs - frameTimes.first() > 5_000) {
                frameTimes.removeFirst()
            }
        }
    }

    // Reports 0 until at least two frames span a second or more; for example, 11 frames spanning
    // 2_000 ms give 10 * 1000 / 2000 = 5.0 fps, capped at 120.
    private fun currentFps(): Double {
        synchronized(frameTimes) {
            if (frameTimes.size < 2) return 0.0
            val spanMs = frameTimes.last() - frameTimes.first()
            if (spanMs < 1_000L) return 0.0
            return ((frameTimes.size - 1) * 1_000.0 / spanMs).coerceAtMost(120.0)
        }
    }

    private fun recordInferenceTime(timestampMs: Long) {
        synchronized(inferenceTimes) {
            inferenceTimes.addLast(timestampMs)
            while (inferenceTimes.isNotEmpty() && timestampMs - inferenceTimes.first() > 5_000) {
                inferenceTimes.removeFirst()
            }
        }
    }

    // Same calculation as currentFps, over completed inferences and capped at 30.
    private fun currentInferenceFps(): Double {
        synchronized(inferenceTimes) {
            if (inferenceTimes.size < 2) return 0.0
            val spanMs = inferenceTimes.last() - inferenceTimes.first()
            if (spanMs < 1_000L) return 0.0
            return ((inferenceTimes.size - 1) * 1_000.0 / spanMs).coerceAtMost(30.0)
        }
    }

    // Reports 0 until the first inference completes, then the time since the latest completion.
    private fun overlayStaleMs(): Long {
        val completed = lastInferenceCompletedAtMs.get()
        if (completed <= 0L) return 0L
        return (System.currentTimeMillis() - completed).coerceAtLeast(0L)
    }

    // Reports 0 when idle or when the start time has already been reset; otherwise the time the
    // current inference has been running.
    private fun inferenceBusyMs(): Long {
        if (!inferenceInFlight.get()) return 0L
        val startedAt = lastInferenceStartedAtMs.get()
        if (startedAt <= 0L) return 0L
        return (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
    }

    // Runs the block inline on the main thread to avoid waiting on itself. From another thread it
    // posts the block and waits at most two seconds, so it can return while the block is still
    // pending.
    private fun runOnMainThreadBlocking(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }

        val executor = ContextCompat.getMainExecutor(context)
        val latch = CountDownLatch(1)
        executor.execute {
            try {
                block()
            } finally {
                latch.countDown()
            }
        }
        latch.await(2, TimeUnit.SECONDS)
    }
}
