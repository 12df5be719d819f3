/*
 * Runs a foreground service that owns the camera vision pipeline, turns its tracks into count
 * events through an official counting engine and a separate preview engine, stores events and
 * diagnostics locally, and syncs them to the backend. Three single-thread schedulers drive the
 * work: processCounting every 100 ms, publishStatusSafely every second, and tick every 10 seconds,
 * which further throttles itself to the saved server update interval. pipelineLock serialises
 * every frame read, stats read, close and restart of the pipeline across those threads. Settings
 * are reread from DeviceSettings on each pass, so changes saved elsewhere take effect without
 * restarting the service. Diagnostics are deduplicated by remembering the last key written, with a
 * one-off recovery entry when a condition clears.
 */
package sg.elvinix.counter.edge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.ServiceCompat
import androidx.lifecycle.LifecycleService
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class EdgeCounterService : LifecycleService() {
    /**
     * Held around every use of pipeline. processFrame, stats, close and startPipelineLocked all
     * run under it, so a restart can never swap the pipeline out mid-frame.
     */
    private val pipelineLock = Any()
    /**
     * Runs tick every 10 s. The real backend cadence is decided inside tick by backendSyncDue.
     */
    private var executor: ScheduledExecutorService? = null
    /**
     * Runs processCounting every 100 ms. It is a single thread, so two frames are never counted
     * concurrently.
     */
    private var countingExecutor: ScheduledExecutorService? = null
    /**
     * Runs publishStatusSafely every second. This is also where settings reloads, watchdog
     * restarts and automatic AI recovery happen.
     */
    private var statusExecutor: ScheduledExecutorService? = null
    private lateinit var store: LocalEventStore
    private lateinit var statusStore: RuntimeStatusStore
    private lateinit var healthMonitor: DeviceHealthMonitor
    private lateinit var appliancePowerManager: AppliancePowerManager
    /**
     * api, credentials and engine are set only when credentials were saved before onCreate.
     * Otherwise they stay null for the service's lifetime, and tick reports a credentials error
     * instead of syncing.
     */
    private var api: SozoApiClient? = null
    private var credentials: DeviceCredentials? = null
    private var engine: CountingEngine? = null
    /**
     * Swapped for a fresh engine by resetPreviewCounts, so its totals and decision stats cover
     * only the time since the last reset.
     */
    private var previewEngine: CountingEngine? = null
    /**
     * Placeholder until onCreate calls startPipelineLocked. Every restart replaces this reference
     * under pipelineLock.
     */
    private var pipeline: VisionPipeline = NoopVisionPipeline()
    /**
     * Settings the running pipeline was built with. reloadRuntimeSettingsIfNeeded compares saved
     * settings against these to decide whether a restart is needed.
     */
    private var activeRtspUrl: String? = null
    @Volatile private var activeAiProfile: AiPerformanceProfile? = null
    @Volatile private var activeVisionTuning: VisionTuning? = null
    /**
     * The zone is only compared for change detection and preview reset. The pipeline reads the
     * live zone through its provider.
     */
    @Volatile private var activeDetectionZone: DetectionZone? = null
    /**
     * Stays null when there were no credentials at start. In that case the first reload pass
     * treats the saved line as changed.
     */
    @Volatile private var activeCountingLine: CountingLine? = null
    @Volatile private var pendingUploads = 0
    @Volatile private var lastSyncOk = false
    /**
     * Zero until the first sync. backendSyncDue treats zero as "sync now".
     */
    @Volatile private var lastBackendSyncAtMs = 0L
    @Volatile private var lastError = ""
    @Volatile private var lastPipelineRestartReason = ""
    /**
     * Moves on every pipeline start, including the first one. It feeds both the watchdog's restart
     * spacing and the warmup deadline.
     */
    @Volatile private var lastPipelineRestartAtMs = 0L
    /**
     * Moves only when the watchdog restarts the pipeline. It is what the status and the
     * recovery-notice check report as the last restart time.
     */
    @Volatile private var lastPipelineRestartRecordedAtMs = 0L
    /**
     * Start time plus COUNTING_WARMUP_MS. Remaining warmup is derived from it in whole seconds.
     */
    @Volatile private var countingWarmupUntilMs = 0L
    /**
     * Shared dedup key for sync problems and error diagnostics. Whichever writer sets it last
     * decides whether the other's next message counts as new.
     */
    @Volatile private var lastDiagnosticError = ""
    @Volatile private var lastCredentialDiagnostic = ""
    @Volatile private var lastTrackingHealthDiagnostic = ""
    @Volatile private var lastApplianceRuntimeAlert = ""
    /**
     * Stamped only when a recovery is actually saved. This keeps automatic changes at least 30 s
     * apart.
     */
    @Volatile private var lastSensitiveAiRecoveryAtMs = 0L
    /**
     * Starts at zero, so the first tick that passes the sync throttle also prunes.
     */
    @Volatile private var lastStorePruneAtMs = 0L
    @Volatile private var lastStatusPublishDiagnostic = ""
    @Volatile private var previewEventCount = 0
    @Volatile private var previewLastEventDirection = ""
    @Volatile private var previewLastEventTrackId = ""
    @Volatile private var previewLastEventAt = ""
    @Volatile private var lastPreviewCountingBlock = ""
    @Volatile private var lastPreviewTrialValidationBlock = ""
    /**
     * Wall-clock time when the current healthy streak began. Zero means the runtime is not
     * currently healthy.
     */
    @Volatile private var stableRuntimeStartedAtMs = 0L

    /**
     * Order matters. The stores and monitors exist before anything logs, and the service goes
     * foreground with startForCameraSource before the pipeline, engines and schedulers are set up.
     */
    override fun onCreate() {
        super.onCreate()
        store = LocalEventStore(this)
        statusStore = RuntimeStatusStore(this)
        healthMonitor = DeviceHealthMonitor(this)
        appliancePowerManager = AppliancePowerManager(this)
        val settings = DeviceSettings(this)
        startForCameraSource(settings.rtspUrl())
        appliancePowerManager.acquire()
        credentials = settings.credentials()
        // Engines and the API client are built only from saved credentials. Without them, official
        // counting has no engine and the preview engine first appears on the first reload pass.
        credentials?.let { savedCredentials ->
            api = SozoApiClient(savedCredentials)
            val line = settings.countingLine()
            val savedEngine = CountingEngine(savedCredentials.deviceId, MODEL_VERSION)
            savedEngine.replaceLines(listOf(line))
            // Loads persisted totals into the fresh engine, then writes the same totals back, so
            // counts survive a service restart.
            val totals = store.loadTotals()
            savedEngine.restoreTotals(totals)
            store.saveTotals(totals)
            engine = savedEngine
            // The preview engine uses the same line but its own model id and starts from zero, so
            // walk-test counts never mix with official totals.
            previewEngine = CountingEngine(
                savedCredentials.deviceId,
                "people-overhead-yolo11n-int8-default-preview",
            ).also { it.replaceLines(listOf(line)) }
            activeCountingLine = line
        }
        // startPipelineLocked expects the lock to be held, even here before the schedulers exist.
        synchronized(pipelineLock) {
            startPipelineLocked()
        }
        store.insertDiagnostic(
            "info",
            "service",
            "Counter service started",
            JSONObject()
                .put("deviceId", credentials?.deviceId ?: "")
                .put("aiProfile", settings.aiProfile().id)
                .put("officialCountingEnabled", settings.officialCountingEnabled())
                .put("aiDetectionEnabled", settings.aiDetectionEnabled()),
        )
        // All three tasks start immediately, with zero initial delay. With fixed delay, the next
        // run begins only after the previous one finishes, so slow passes stretch the period
        // instead of piling up. An exception escaping a task would cancel its later runs, so
        // each pass is caught.
        executor = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleWithFixedDelay({ runCatching { tick() } }, 0, 10, TimeUnit.SECONDS)
        }
        countingExecutor = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleWithFixedDelay({ runCatching { processCounting() } }, 0, 100, TimeUnit.MILLISECONDS)
        }
        statusExecutor = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleWithFixedDelay({ publishStatusSafely() }, 0, 1, TimeUnit.SECONDS)
        }
    }

    /**
     * ACTION_STOP ends the service and asks the system not to recreate it.
     * ACTION_RESET_PREVIEW_COUNTS clears preview counts and trial validation. Any other intent,
     * including a null redelivery, just keeps the service sticky.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_RESET_PREVIEW_COUNTS -> resetPreviewCounts(recordDiagnostic = true)
        }
        return START_STICKY
    }

    /**
     * shutdownNow interrupts running tasks without waiting for them. Taking the lock before close
     * makes it wait for any frame or stats call still in progress.
     */
    override fun onDestroy() {
        executor?.shutdownNow()
        countingExecutor?.shutdownNow()
        statusExecutor?.shutdownNow()
        synchronized(pipelineLock) {
            pipeline.close()
        }
        appliancePowerManager.release()
        // Wrapped so a failing diagnostic write cannot skip markStopped or super.onDestroy.
        runCatching { store.insertDiagnostic("info", "service", "Counter service stopped") }
        statusStore.markStopped()
        super.onDestroy()
    }

    /**
     * An exception escaping a scheduleWithFixedDelay task cancels all its later runs. Catching
     * here keeps the one-second status loop alive after any failure.
     */
    private fun publishStatusSafely() {
        runCatching { publishStatus() }
            .onSuccess { lastStatusPublishDiagnostic = "" }
            .onFailure { failure ->
                val message = "Status publisher failed: ${failure.message ?: failure.javaClass.simpleName}"
                lastError = message
                statusStore.markStatusPublishFailed(message)
                recordStatusPublishDiagnosticIfNeeded(message)
            }
    }

    /**
     * Each pass first reloads settings, then runs the watchdog and automatic recovery. Stats are
     * reread after either of them restarts the pipeline, so the status written always describes
     * the pipeline that is running now.
     */
    private fun publishStatus() {
        reloadRuntimeSettingsIfNeeded()
        val settings = DeviceSettings(this)
        val countingReadiness = countingReadiness()
        val warmupRemainingSeconds = countingWarmupRemainingSeconds()
        // Refreshed from the store every second, so the status does not depend on the slower tick.
        pendingUploads = store.pendingCount()
        val currentPipelineStats = synchronized(pipelineLock) { pipeline.stats() }
        val currentEmptySceneGateStats = EmptySceneQaPolicy.gateStats(
            settings.countingLine(),
            DetectionState.state.value,
        )
        val storeStats = store.stats(OFFLINE_RETENTION_DAYS)
        val healthSnapshot = healthMonitor.snapshot(appliancePowerManager.state())
        // Returns a report only when the pipeline was actually restarted. In that case the stats
        // taken above describe the closed pipeline and must be reread.
        val recovery = restartPipelineIfUnhealthy(currentPipelineStats)
        var pipelineStats = if (recovery != null) {
            synchronized(pipelineLock) { pipeline.stats() }
        } else {
            currentPipelineStats
        }
        // A true result means settings were rewritten and the pipeline may have been rebuilt, so
        // stats are read again.
        if (applySensitiveAiRecoveryIfNeeded(countingReadiness, pipelineStats)) {
            pipelineStats = synchronized(pipelineLock) { pipeline.stats() }
        }
        recordTrackingHealthDiagnosticIfNeeded(pipelineStats)
        recordApplianceRuntimeAlertIfNeeded(pipelineStats, healthSnapshot)
        val stableRuntimeMs = updateStableRuntimeMs(
            pipelineStats,
            healthSnapshot,
            currentEmptySceneGateStats,
        )
        statusStore.write(
            serviceRunning = true,
            pipelineStats = pipelineStats,
            totals = engine?.totals().orEmpty(),
            previewTotals = previewEngine?.totals().orEmpty(),
            previewEventCount = previewEventCount,
            previewLastEventDirection = previewLastEventDirection,
            previewLastEventTrackId = previewLastEventTrackId,
            previewLastEventAt = previewLastEventAt,
            previewCountingEnabled = countingReadiness.previewCountingEnabled,
            previewTrialValidated = countingReadiness.previewTrialValidated,
            previewTrialValidatedAt = countingReadiness.previewTrialValidatedAt,
            previewTrialInObserved = countingReadiness.previewTrialInObserved,
            previewTrialOutObserved = countingReadiness.previewTrialOutObserved,
            previewTrialLastObservedAt = countingReadiness.previewTrialLastObservedAt,
            previewCountingDecisionStats = previewEngine?.decisionStats() ?: CountingDecisionStats(),
            officialCountingDecisionStats = engine?.decisionStats() ?: CountingDecisionStats(),
            emptyGateStats = currentEmptySceneGateStats,
            officialCountingEnabled = countingReadiness.officialCountingEnabled,
            countingArmed = countingReadiness.countingArmed,
            countingWarmupRemainingSeconds = warmupRemainingSeconds,
            countingCalibrationValid = countingReadiness.countingCalibrationValid,
            countingCalibrationMessage = countingReadiness.countingCalibrationMessage,
            emptySceneValidated = countingReadiness.emptySceneValidated,
            emptySceneValidatedAt = countingReadiness.emptySceneValidatedAt,
            commissioningResetDone = countingReadiness.commissioningResetDone,
            commissioningResetAt = countingReadiness.commissioningResetAt,
            pendingUploads = pendingUploads,
            storeStats = storeStats,
            health = healthSnapshot,
            lastSyncOk = lastSyncOk,
            lastError = pipelineStats.error ?: lastError,
            pipelineRestartReason = lastPipelineRestartReason,
            pipelineRestartedAtMs = lastPipelineRestartRecordedAtMs,
            stableRuntimeMs = stableRuntimeMs,
        )
    }

    /**
     * Switches the device to the accurate profile with the sensitive tuning preset when
     * SensitiveAiRecoveryPolicy judges tracking too weak. It returns true only when the settings
     * were saved.
     */
    private fun applySensitiveAiRecoveryIfNeeded(
        countingReadiness: CountingReadiness,
        pipelineStats: PipelineStats,
    ): Boolean {
        val now = System.currentTimeMillis()
        // Checked first, so within 30 s of the last applied recovery the policy is not even
        // evaluated.
        if (now - lastSensitiveAiRecoveryAtMs < SENSITIVE_AI_RECOVERY_COOLDOWN_MS) return false
        // Builds a status snapshot from live pipeline stats and readiness just for the policy.
        // Fields left out keep their RuntimeStatus defaults.
        val status = RuntimeStatus(
            serviceRunning = true,
            cameraBound = pipelineStats.cameraBound,
            aiDetectionEnabled = pipelineStats.aiDetectionEnabled,
            officialCountingEnabled = countingReadiness.officialCountingEnabled,
            countingArmed = countingReadiness.countingArmed,
            previewCountingEnabled = countingReadiness.previewCountingEnabled,
            aiProfile = pipelineStats.aiProfile,
            detectionScoreThreshold = pipelineStats.detectionScoreThreshold,
            trackStartConfidence = pipelineStats.trackStartConfidence,
            trackContinueConfidence = pipelineStats.trackContinueConfidence,
            maxTrackMisses = pipelineStats.maxTrackMisses,
            recentDetectionCount = pipelineStats.recentDetectionCount,
            activeTracks = pipelineStats.activeTracks,
            stableTracks = pipelineStats.stableTracks,
            projectedTracks = pipelineStats.projectedTracks,
            recentTrackMissRate = pipelineStats.recentTrackMissRate,
            recentTrackDropRate = pipelineStats.recentTrackDropRate,
            trackingHealthStatus = pipelineStats.trackingHealthStatus,
            trackingHealthMessage = pipelineStats.trackingHealthMessage,
        )
        if (!SensitiveAiRecoveryPolicy.shouldApply(status)) return false
        val settings = DeviceSettings(this)
        // Saving settings needs credentials. With none available it returns false before stamping
        // the cooldown, so the check repeats every second.
        val savedCredentials = settings.credentials() ?: credentials ?: return false
        val sensitiveTuning = VisionTuning.sensitivePreset()
        // Stamped before saving, so a save that throws still blocks another attempt for 30 s.
        lastSensitiveAiRecoveryAtMs = now
        // Only the profile and tuning change. Detection, counting flags, zone and line are written
        // back with their current values.
        settings.save(
            savedCredentials,
            aiDetectionEnabled = settings.aiDetectionEnabled(),
            officialCountingEnabled = settings.officialCountingEnabled(),
            aiProfile = AiPerformanceProfile.ACCURATE,
            visionTuning = sensitiveTuning,
            detectionZone = settings.detectionZone(),
            countingLine = settings.countingLine(),
        )
        store.insertDiagnostic(
            "info",
            "configuration",
            "Sensitive AI recovery applied automatically",
            JSONObject()
                .put("aiProfile", AiPerformanceProfile.ACCURATE.id)
                .put("detectionScoreThreshold", sensitiveTuning.detectionScoreThreshold)
                .put("trackStartConfidence", sensitiveTuning.trackStartConfidence)
                .put("trackContinueConfidence", sensitiveTuning.trackContinueConfidence)
                .put("maxTrackMisses", sensitiveTuning.maxTrackMisses)
                .put("activeTracks", pipelineStats.activeTracks)
                .put("stableTracks", pipelineStats.stableTracks)
                .put("projectedTracks", pipelineStats.projectedTracks)
                .put("recentDetectionCount", pipelineStats.recentDetectionCount)
                .put("recentTrackMissRate", pipelineStats.recentTrackMissRate)
                .put("recentTrackDropRate", pipelineStats.recentTrackDropRate),
        )
        // Applies the new profile and tuning right away. A restart happens only if they differ
        // from what the pipeline is running.
        reloadRuntimeSettingsIfNeeded()
        lastError = "Sensitive AI recovery applied automatically"
        return true
    }

    /**
     * Returns how long the runtime has stayed healthy without a break. For example, healthy first
     * seen at t=5000 returns 0; at t=65000 it returns 60000; one unhealthy pass returns 0 and the
     * next healthy pass restarts the streak.
     */
    private fun updateStableRuntimeMs(
        pipelineStats: PipelineStats,
        health: DeviceHealthSnapshot,
        emptySceneGateStats: EmptySceneGateStats,
    ): Long {
        val now = System.currentTimeMillis()
        if (!SoakReadinessPolicy.healthyRuntime(pipelineStats, health, emptySceneGateStats)) {
            stableRuntimeStartedAtMs = 0L
            return 0L
        }
        if (stableRuntimeStartedAtMs <= 0L) stableRuntimeStartedAtMs = now
        return now - stableRuntimeStartedAtMs
    }

    /**
     * Logs a status-publish failure only when the message differs from the last one logged.
     * Otherwise a persistent fault would write a row every second.
     */
    private fun recordStatusPublishDiagnosticIfNeeded(message: String) {
        if (message == lastStatusPublishDiagnostic) return
        lastStatusPublishDiagnostic = message
        // Wrapped because the store may be what is failing, and this runs inside the failure
        // handler.
        runCatching {
            store.insertDiagnostic("error", "service-status", message)
        }
    }

    /**
     * Runs every 100 ms. No frame is pulled from the pipeline unless official or preview counting
     * is active.
     */
    private fun processCounting() {
        val readiness = countingReadiness()
        if (!readiness.countingArmed && !readiness.previewCountingEnabled) return
        // One frame is processed under the lock, and the same track list feeds both engines, so
        // preview and official decisions see identical input.
        val tracks = synchronized(pipelineLock) {
            pipeline.processFrame(System.currentTimeMillis())
        }
        if (readiness.previewCountingEnabled) {
            // The line is read fresh from settings, because gate stats must match the geometry
            // currently saved rather than the one cached in activeCountingLine.
            val currentLine = DeviceSettings(this).countingLine()
            val currentEmptySceneGateStats = EmptySceneQaPolicy.gateStats(
                currentLine,
                DetectionState.state.value,
            )
            val previewValidationGate = PreviewTrialValidationGatePolicy.evaluate(
                PreviewTrialValidationGateInput(
                    emptySceneValidated = readiness.emptySceneValidated,
                    gateStats = currentEmptySceneGateStats,
                ),
            )
            // While empty-scene QA blocks preview, the preview engine is not fed at all, so its
            // track history does not advance during the block.
            if (!previewValidationGate.allowed) {
                recordPreviewCountingBlockedIfNeeded(previewValidationGate.reason)
            } else {
                // Cleared when preview is allowed, so a later block with the same reason is logged
                // again.
                lastPreviewCountingBlock = ""
                val previewEvents = previewEngine?.processTracks(tracks).orEmpty()
                if (previewEvents.isNotEmpty()) {
                    recordPreviewEvents(
                        events = previewEvents,
                        readiness = readiness,
                        gateStats = currentEmptySceneGateStats,
                    )
                }
            }
        }
        // Preview may run while official counting is not armed. Official events are stored only
        // when armed and an engine exists.
        if (!readiness.countingArmed) return
        val savedEngine = engine ?: return
        val events = savedEngine.processTracks(tracks)
        if (events.isEmpty()) return
        // Events are inserted before totals are saved. A crash between the two leaves the events
        // pending with the old totals.
        store.insertEvents(events)
        store.saveTotals(savedEngine.totals())
        pendingUploads = store.pendingCount()
        store.insertDiagnostic(
            "info",
            "counting",
            "Stored ${events.size} count event(s)",
            JSONObject()
                .put("pendingUploads", pendingUploads)
                .put("inCount", savedEngine.totals().sumOf { it.inCount })
                .put("outCount", savedEngine.totals().sumOf { it.outCount }),
        )
    }

    /**
     * Dedups preview lock warnings by reason. processCounting resets the key when preview is
     * allowed again.
     */
    private fun recordPreviewCountingBlockedIfNeeded(reason: String) {
        if (reason == lastPreviewCountingBlock) return
        lastPreviewCountingBlock = reason
        store.insertDiagnostic("warning", "calibration", "Preview counting locked: $reason")
    }

    /**
     * Recomputed from settings on every call, every 100 ms and every second. No readiness decision
     * is cached between passes.
     */
    private fun countingReadiness(): CountingReadiness {
        val settings = DeviceSettings(this)
        val officialCountingEnabled = settings.officialCountingEnabled()
        val aiDetectionEnabled = settings.aiDetectionEnabled()
        val commissioningResetAt = settings.commissioningResetAt()
        // Commissioning counts as done whenever a reset timestamp is saved, whatever its value.
        val commissioningResetDone = commissioningResetAt.isNotBlank()
        val emptySceneValidation = settings.emptySceneValidation()
        val previewTrialValidation = settings.previewTrialValidation()
        val countingCalibration = CountingCalibrationPolicy.evaluate(settings.countingLine())
        val remainingWarmupSeconds = countingWarmupRemainingSeconds()
        val nowMs = System.currentTimeMillis()
        // Builds a minimal RuntimeStatus holding only the last watchdog restart, so the guidance
        // policy can tell whether a recent recovery notice is still active.
        val recoveryNoticeActive = RuntimePerformanceGuidancePolicy.pipelineRecoveryNoticeActive(
            RuntimeStatus(
                pipelineRestartReason = lastPipelineRestartReason,
                pipelineRestartedAtMs = lastPipelineRestartRecordedAtMs,
            ),
            nowMs = nowMs,
        )
        // Arming combines configuration, token, validations, calibration, warmup and engine/client
        // presence; stable runtime and the recovery notice are handed on but do not hold it. A
        // missing credentials object counts as no usable token.
        val countingArmed = OfficialCountingArmPolicy.canArm(
            OfficialCountingArmInput(
                officialCountingEnabled = officialCountingEnabled,
                aiDetectionEnabled = aiDetectionEnabled,
                tokenUsable = credentials?.token?.let(DeviceTokenPolicy::isUsable) ?: false,
                commissioningResetDone = commissioningResetDone,
                emptySceneValidated = emptySceneValidation.validated,
                previewTrialValidated = previewTrialValidation.validated,
                countingCalibrationValid = countingCalibration.valid,
                countingWarmupRemainingSeconds = remainingWarmupSeconds,
                stableRuntimeMs = currentStableRuntimeMs(),
                pipelineRecoveryNoticeActive = recoveryNoticeActive,
                engineReady = engine != null,
                apiReady = api != null,
            ),
        )
        // Preview enablement receives the just-computed armed flag, so the two modes are decided
        // together on the same inputs.
        val previewCountingEnabled = PreviewCountingEnablePolicy.enabled(
            PreviewCountingEnableInput(
                officialCountingEnabled = officialCountingEnabled,
                countingArmed = countingArmed,
                aiDetectionEnabled = aiDetectionEnabled,
                countingWarmupRemainingSeconds = remainingWarmupSeconds,
                previewEngineReady = previewEngine != null,
            ),
        )
        return CountingReadiness(
            officialCountingEnabled = officialCountingEnabled,
            countingArmed = countingArmed,
            commissioningResetDone = commissioningResetDone,
            commissioningResetAt = commissioningResetAt,
            countingCalibrationValid = countingCalibration.valid,
            countingCalibrationMessage = countingCalibration.message,
            emptySceneValidated = emptySceneValidation.validated,
            emptySceneValidatedAt = emptySceneValidation.validatedAt,
            previewCountingEnabled = previewCountingEnabled,
            previewTrialValidated = previewTrialValidation.validated,
            previewTrialValidatedAt = previewTrialValidation.completedAt,
            previewTrialInObserved = previewTrialValidation.inObserved,
            previewTrialOutObserved = previewTrialValidation.outObserved,
            previewTrialLastObservedAt = previewTrialValidation.lastObservedAt,
        )
    }

    /**
     * Reads the healthy-streak start without updating it, unlike updateStableRuntimeMs. Clamping
     * at zero covers a wall clock set backwards.
     */
    private fun currentStableRuntimeMs(): Long {
        val startedAt = stableRuntimeStartedAtMs
        if (startedAt <= 0L) return 0L
        return (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
    }

    /**
     * Also called again when the RTSP source changes, so the foreground service type follows the
     * source.
     */
    private fun startForCameraSource(rtspUrl: String?) {
        // An RTSP source is a network device; otherwise the local camera is used.
        val type = when {
            rtspUrl != null -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            // On SDK 30 and above, a local camera uses the camera type. Below that, type 0 is
            // passed.
            Build.VERSION.SDK_INT >= 30 -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            else -> 0
        }
        // Notification id 1001 is reused on every call, so repeated calls update one notification
        // rather than adding more.
        ServiceCompat.startForeground(this, 1001, notification(), type)
    }

    /**
     * Caller must hold pipelineLock. It replaces pipeline, records the settings it was built from,
     * and opens a new warmup window.
     */
    private fun startPipelineLocked() {
        val settings = DeviceSettings(this)
        val savedProfile = settings.aiProfile()
        val savedVisionTuning = settings.visionTuning()
        val savedDetectionZone = settings.detectionZone()
        val savedRtspUrl = settings.rtspUrl()
        // Detection flag, profile, tuning and zone are supplied as providers that reread settings
        // on each call. The RTSP URL is fixed at construction, so a source change needs a full
        // restart.
        pipeline = CameraVisionPipeline(
            context = this,
            lifecycleOwner = this,
            detectionEnabled = { DeviceSettings(this).aiDetectionEnabled() },
            aiProfile = { DeviceSettings(this).aiProfile() },
            visionTuning = { DeviceSettings(this).visionTuning() },
            detectionZone = { DeviceSettings(this).detectionZone() },
            rtspUrl = savedRtspUrl,
        ).also { it.start() }
        activeRtspUrl = savedRtspUrl
        activeAiProfile = savedProfile
        activeVisionTuning = savedVisionTuning
        activeDetectionZone = savedDetectionZone
        // Every start, including a watchdog restart, resets the restart clock and begins a 10 s
        // warmup. Arming and preview see the warmup through countingReadiness.
        lastPipelineRestartAtMs = System.currentTimeMillis()
        countingWarmupUntilMs = lastPipelineRestartAtMs + COUNTING_WARMUP_MS
    }

    /**
     * Compares saved settings with what is active. Line and zone changes are applied in place with
     * a preview reset, while source, profile or tuning changes rebuild the pipeline.
     */
    private fun reloadRuntimeSettingsIfNeeded() {
        val settings = DeviceSettings(this)
        val savedLine = settings.countingLine()
        if (savedLine != activeCountingLine) {
            engine?.replaceLines(listOf(savedLine))
            // Preview counts and trial validation refer to the old geometry, so they are discarded
            // whenever the line moves.
            resetPreviewCounts(recordDiagnostic = false)
            activeCountingLine = savedLine
            store.insertDiagnostic(
                "info",
                "configuration",
                "Counting line reloaded",
                JSONObject()
                    .put("startX", savedLine.startX)
                    .put("startY", savedLine.startY)
                    .put("endX", savedLine.endX)
                    .put("endY", savedLine.endY),
            )
        }
        val savedDetectionZone = settings.detectionZone()
        // A zone change resets preview but does not restart the pipeline, which picks up the new
        // zone through its provider.
        if (savedDetectionZone != activeDetectionZone) {
            resetPreviewCounts(recordDiagnostic = false)
            activeDetectionZone = savedDetectionZone
            store.insertDiagnostic(
                "info",
                "configuration",
                "Detection zone reloaded",
                JSONObject()
                    .put("id", savedDetectionZone.id)
                    .put("left", savedDetectionZone.left)
                    .put("top", savedDetectionZone.top)
                    .put("right", savedDetectionZone.right)
                    .put("bottom", savedDetectionZone.bottom),
            )
        }
        val savedProfile = settings.aiProfile()
        val savedVisionTuning = settings.visionTuning()
        val savedRtspUrl = settings.rtspUrl()
        val sourceChanged = savedRtspUrl != activeRtspUrl
        // Nothing pipeline-related changed, so the running pipeline is kept.
        if (!sourceChanged && savedProfile == activeAiProfile && savedVisionTuning == activeVisionTuning) return
        runCatching {
            synchronized(pipelineLock) {
                // The foreground type is switched before the old pipeline closes, while the
                // service is still foreground.
                if (sourceChanged) startForCameraSource(savedRtspUrl)
                pipeline.close()
                if (sourceChanged) {
                    // Clearing detection state drops overlays and gate inputs from the old source,
                    // so empty-scene stats restart from the new camera.
                    DetectionState.update(emptyList(), emptyList())
                    engine?.replaceLines(listOf(savedLine))
                    resetPreviewCounts(recordDiagnostic = false)
                }
                // If this throws, the active values are not updated, so the next one-second pass
                // sees the difference again and retries.
                startPipelineLocked()
            }
            // A source change takes priority in the message when tuning also changed in the same
            // pass.
            lastError = if (sourceChanged) "Camera source changed" else "Camera pipeline reloaded after AI tuning change"
            store.insertDiagnostic(
                "info",
                "configuration",
                lastError,
                JSONObject()
                    .put("aiProfile", savedProfile.id)
                    .put("detectionThreshold", savedVisionTuning.detectionThreshold(savedProfile))
                    .put("trackStartConfidence", savedVisionTuning.trackStartConfidence)
                    .put("trackContinueConfidence", savedVisionTuning.trackContinueConfidence)
                    .put("maxTrackMisses", savedVisionTuning.maxTrackMisses),
            )
        }.onFailure { failure ->
            lastError = "Camera pipeline reload failed: ${failure.message ?: failure.javaClass.simpleName}"
            recordErrorDiagnostic("configuration", lastError)
        }
    }

    /**
     * Rounds up to whole seconds. For example, 1 ms left gives 1, 9001 ms gives 10, and an expired
     * or unset deadline gives 0.
     */
    private fun countingWarmupRemainingSeconds(): Int {
        val remainingMs = (countingWarmupUntilMs - System.currentTimeMillis()).coerceAtLeast(0L)
        return ((remainingMs + 999L) / 1_000L).toInt()
    }

    /**
     * Restarts the pipeline when PipelineHealthPolicy names a reason. It returns a report of the
     * reason and the pre-restart stats, or null when nothing was restarted.
     */
    private fun restartPipelineIfUnhealthy(stats: PipelineStats): PipelineRestartReport? {
        // The first check runs without the lock, so a healthy pipeline costs no lock wait on the
        // status thread.
        val preliminaryReason = PipelineHealthPolicy.restartReason(
            stats = stats,
            nowMs = System.currentTimeMillis(),
            lastPipelineRestartAtMs = lastPipelineRestartAtMs,
        ) ?: return null
        var report: PipelineRestartReport? = null
        runCatching {
            // Re-check under the lock so a concurrent restart is not repeated.
            val restart = synchronized(pipelineLock) {
                val lockedStats = pipeline.stats()
                val reason = PipelineHealthPolicy.restartReason(
                    stats = lockedStats,
                    nowMs = System.currentTimeMillis(),
                    lastPipelineRestartAtMs = lastPipelineRestartAtMs,
                ) ?: return null
                pipeline.close()
                startPipelineLocked()
                lastPipelineRestartReason = reason
                // Copies the restart time into the recorded field only for watchdog restarts.
                // Settings reloads therefore do not raise a recovery notice.
                lastPipelineRestartRecordedAtMs = lastPipelineRestartAtMs
                lastError = "Camera pipeline restarted after $reason"
                PipelineRestartReport(reason, lockedStats).also { report = it }
            }
            // The diagnostic is written after the lock is released, so slow storage never blocks
            // frame processing.
            store.insertDiagnostic(
                "warn",
                "watchdog",
                lastError,
                JSONObject()
                    .put("preliminaryReason", preliminaryReason)
                    .put("restartReason", restart.reason)
                    .put("framesSeen", restart.stats.framesSeen)
                    .put("framesAnalyzed", restart.stats.framesAnalyzed)
                    .put("lastFrameTimestampMs", restart.stats.lastFrameTimestampMs)
                    .put("inferenceInFlight", restart.stats.inferenceInFlight)
                    .put("inferenceBusyMs", restart.stats.inferenceBusyMs)
                    .put("lastInferenceCompletedAtMs", restart.stats.lastInferenceCompletedAtMs)
                    .put("overlayStaleMs", restart.stats.overlayStaleMs),
            )
        }.onFailure { failure ->
            lastError = "Camera pipeline restart failed: ${failure.message ?: failure.javaClass.simpleName}"
            // Error logging is deduplicated through the shared key, so a restart that keeps
            // failing the same way logs once.
            recordErrorDiagnostic("watchdog", lastError)
        }
        return report
    }

    /**
     * Called every 10 s but proceeds only when the sync interval has elapsed. It then uploads
     * pending events if official counting is on, always sends a heartbeat, and records the
     * outcome.
     */
    private fun tick() {
        if (!backendSyncDue()) return
        val savedEngine = engine
        val savedApi = api
        val savedCredentials = credentials
        // Pruning runs before the credential checks, so retention is enforced even on an
        // unconfigured device.
        pruneUploadedEventsIfDue()
        if (savedEngine == null || savedApi == null || savedCredentials == null) {
            pendingUploads = store.pendingCount()
            lastSyncOk = false
            lastError = "Device credentials are not configured"
            recordCredentialDiagnostic(lastError)
            return
        }
        // With credentials present but a token the policy rejects, nothing is sent, including the
        // heartbeat.
        if (!DeviceTokenPolicy.isUsable(savedCredentials.token)) {
            pendingUploads = store.pendingCount()
            lastSyncOk = false
            lastError = "Device token is missing or placeholder; official sync paused"
            recordCredentialDiagnostic(lastError)
            return
        }
        val syncSettings = DeviceSettings(this)
        var usedLegacyApi = false
        var syncError = ""
        // With official counting off, event upload is skipped but the heartbeat below still runs.
        // The pause message is reported unless the heartbeat fails.
        if (!syncSettings.officialCountingEnabled()) {
            syncError = "Official counting disabled; count-event sync paused"
        } else {
            // At most 100 pending events go per sync. A larger backlog drains over several
            // intervals.
            val pendingEvents = store.pendingEvents(100)
            val syncResult = runCatching {
                savedApi.postEventsWithFallback(pendingEvents, savedEngine.totals())
            }.onSuccess { result ->
                usedLegacyApi = result.usedLegacyEndpoint
                if (!syncSettings.isCommissioningResetDone()) {
                    // Before commissioning reset, upload still proceeds. A blank server warning is
                    // replaced with a recommendation so the gap stays visible.
                    syncError = result.warning.ifBlank { "Live upload allowed; commissioning reset is recommended" }
                } else {
                    syncError = result.warning
                }
            }.onFailure { syncError = it.message ?: it.javaClass.simpleName }
            // On failure the default result has no accepted ids, so nothing is marked uploaded and
            // every event stays pending for the next sync.
            val acceptedEventIds = syncResult.getOrDefault(SyncResult(usedLegacyEndpoint = false)).acceptedEventIds
            store.markUploaded(acceptedEventIds, Instant.now().toString())
            if (acceptedEventIds.isNotEmpty()) {
                store.insertDiagnostic(
                    "info",
                    "sync",
                    "Uploaded ${acceptedEventIds.size} count event(s)",
                    JSONObject().put("usedLegacyEndpoint", usedLegacyApi),
                )
            }
        }
        // Pending count is read after marking uploads, so the heartbeat reports the backlog that
        // is actually left.
        val currentPendingUploads = store.pendingCount()
        val pipelineStats = synchronized(pipelineLock) { pipeline.stats() }
        val heartbeatOk = runCatching {
            val healthSnapshot = healthMonitor.snapshot(appliancePowerManager.state())
            val currentStoreStats = store.stats(OFFLINE_RETENTION_DAYS)
            val currentPreviewDecisionStats = previewEngine?.decisionStats() ?: CountingDecisionStats()
            val currentOfficialDecisionStats = savedEngine.decisionStats()
            val heartbeatResult = savedApi.postHeartbeatWithFallback(
                currentPendingUploads,
                pipelineStats,
                healthSnapshot,
                currentStoreStats,
                currentPreviewDecisionStats,
                currentOfficialDecisionStats,
            )
            usedLegacyApi = usedLegacyApi || heartbeatResult.usedLegacyEndpoint
            // An event-sync problem outranks a heartbeat warning. A heartbeat failure, though,
            // replaces any earlier message.
            if (syncError.isEmpty()) syncError = heartbeatResult.warning
        }.onFailure { syncError = it.message ?: it.javaClass.simpleName }.isSuccess
        pendingUploads = currentPendingUploads
        // Sync health reflects only the heartbeat. An event upload can fail while lastSyncOk is
        // still true.
        lastSyncOk = heartbeatOk
        // A clean sync over the legacy endpoint still leaves a note, so use of the fallback is
        // visible in status.
        lastError = syncError.ifEmpty { if (usedLegacyApi) "Synced through legacy v1 endpoint" else "" }
        recordSyncDiagnosticIfNeeded(lastError, heartbeatOk, usedLegacyApi, currentPendingUploads)
    }

    /**
     * Stamps the attempt time before syncing, so failures also wait a full interval. With a 15 s
     * interval and ticks at 0, 10 and 20 s, syncs run at 0 and 20 s; an interval of 0 syncs on
     * every tick.
     */
    private fun backendSyncDue(nowMs: Long = System.currentTimeMillis()): Boolean {
        val intervalMs = DeviceSettings(this).serverUpdateIntervalSeconds() * 1_000L
        if (lastBackendSyncAtMs > 0L && nowMs - lastBackendSyncAtMs < intervalMs) return false
        lastBackendSyncAtMs = nowMs
        return true
    }

    /**
     * Runs at most once an hour. The cutoff is 90 days before now and applies to both count events
     * and diagnostics.
     */
    private fun pruneUploadedEventsIfDue() {
        val now = System.currentTimeMillis()
        if (now - lastStorePruneAtMs < STORE_PRUNE_INTERVAL_MS) return
        lastStorePruneAtMs = now
        val cutoff = Instant.now().minus(OFFLINE_RETENTION_DAYS.toLong(), ChronoUnit.DAYS)
        val deletedCountEvents = store.pruneUploadedOlderThan(cutoff)
        val deletedDiagnostics = store.pruneDiagnosticsOlderThan(cutoff)
        // Logs only when something was deleted, so idle hours leave no trace.
        if (deletedCountEvents > 0 || deletedDiagnostics > 0) {
            store.insertDiagnostic(
                "info",
                "storage",
                "Pruned retained local data",
                JSONObject()
                    .put("countEvents", deletedCountEvents)
                    .put("diagnosticEvents", deletedDiagnostics)
                    .put("retentionDays", OFFLINE_RETENTION_DAYS),
            )
        }
    }

    /**
     * Dedups credential warnings by message. The key is never cleared, so the same warning is not
     * repeated after the configuration recovers and later breaks again.
     */
    private fun recordCredentialDiagnostic(message: String) {
        if (message == lastCredentialDiagnostic) return
        lastCredentialDiagnostic = message
        store.insertDiagnostic("warn", "configuration", message)
    }

    /**
     * A blank message means success, and logs one recovery entry only if a problem was recorded
     * before. Otherwise the entry is keyed on heartbeat, endpoint and message, so a change in any
     * of them is logged again.
     */
    private fun recordSyncDiagnosticIfNeeded(
        message: String,
        heartbeatOk: Boolean,
        usedLegacyApi: Boolean,
        pendingUploads: Int,
    ) {
        if (message.isBlank()) {
            if (lastDiagnosticError.isNotBlank()) {
                store.insertDiagnostic(
                    "info",
                    "sync",
                    "Backend sync recovered",
                    JSONObject()
                        .put("pendingUploads", pendingUploads)
                        .put("usedLegacyEndpoint", usedLegacyApi),
                )
                lastDiagnosticError = ""
            }
            return
        }
        // Example key: "sync:true:false:timeout". A heartbeat success with the same event error
        // then differs from an earlier heartbeat failure and is logged.
        val key = "sync:$heartbeatOk:$usedLegacyApi:$message"
        if (key == lastDiagnosticError) return
        lastDiagnosticError = key
        store.insertDiagnostic(
            if (heartbeatOk) "warn" else "error",
            "sync",
            message,
            JSONObject()
                .put("pendingUploads", pendingUploads)
                .put("heartbeatOk", heartbeatOk)
                .put("usedLegacyEndpoint", usedLegacyApi),
        )
    }

    /**
     * Shares lastDiagnosticError with sync logging. A pipeline error in between makes the next
     * sync problem look new, and a clean sync afterwards logs a sync recovery.
     */
    private fun recordErrorDiagnostic(source: String, message: String) {
        val key = "$source:$message"
        if (key == lastDiagnosticError) return
        lastDiagnosticError = key
        store.insertDiagnostic("error", source, message)
    }

    /**
     * Applies preview events to the walk-test trial. Each event marks its direction, and one
     * diagnostic is logged when the trial first becomes validated.
     */
    private fun recordPreviewEvents(
        events: List<CountEvent>,
        readiness: CountingReadiness,
        gateStats: EmptySceneGateStats,
    ) {
        val settings = DeviceSettings(this)
        // Rechecks the same empty-scene gate the caller passed, with the same inputs.
        val previewValidationGate = PreviewTrialValidationGatePolicy.evaluate(
            PreviewTrialValidationGateInput(
                emptySceneValidated = readiness.emptySceneValidated,
                gateStats = gateStats,
            ),
        )
        if (!previewValidationGate.allowed) {
            recordPreviewTrialValidationBlockedIfNeeded(previewValidationGate.reason, events)
            return
        }
        previewEventCount += events.size
        // Validation state is read before the events are applied, so the diagnostic fires only on
        // the false-to-true transition.
        val wasValidated = settings.isPreviewTrialValidated()
        var latestValidation: PreviewTrialValidation = settings.previewTrialValidation()
        events.lastOrNull()?.let { event ->
            previewLastEventDirection = event.direction.name
            previewLastEventTrackId = event.trackId
            previewLastEventAt = event.occurredAt
        }
        lastPreviewTrialValidationBlock = ""
        // Each event is applied in order, and the result of the last call is kept. For example, a
        // trial that has seen IN gets an OUT event here and flips to validated.
        events.forEach { event ->
            latestValidation = settings.markPreviewTrialDirection(event.direction, event.occurredAt)
        }
        if (!wasValidated && latestValidation.validated) {
            events.lastOrNull()?.let { event ->
                store.insertDiagnostic(
                    "info",
                    "calibration",
                    "Bidirectional preview trial validated",
                    JSONObject()
                        .put("direction", event.direction.name)
                        .put("trackId", event.trackId)
                        .put("inObserved", latestValidation.inObserved)
                        .put("outObserved", latestValidation.outObserved)
                        .put("previewEventCount", previewEventCount),
                )
            }
        }
    }

    /**
     * Dedups ignored-event warnings by reason. recordPreviewEvents clears the key once events are
     * accepted again.
     */
    private fun recordPreviewTrialValidationBlockedIfNeeded(
        reason: String,
        events: List<CountEvent>,
    ) {
        if (reason == lastPreviewTrialValidationBlock) return
        lastPreviewTrialValidationBlock = reason
        store.insertDiagnostic(
            "warning",
            "calibration",
            "Preview walk-test event ignored for validation: $reason",
            JSONObject()
                .put("directions", events.map { it.direction.name }.distinct().joinToString(","))
                .put("trackIds", events.map { it.trackId }.distinct().joinToString(","))
                .put("previewEventCount", previewEventCount),
        )
    }

    /**
     * Wipes saved trial validation and replaces the preview engine with one that has zero totals
     * and the current line. Without credentials it falls back to a fixed device id.
     */
    private fun resetPreviewCounts(recordDiagnostic: Boolean) {
        DeviceSettings(this).clearPreviewTrialValidation()
        previewEngine = CountingEngine(
            deviceId = credentials?.deviceId ?: "android-preview",
            modelVersion = "people-overhead-yolo11n-int8-default-preview",
        ).also { savedPreviewEngine ->
            savedPreviewEngine.replaceLines(listOf(DeviceSettings(this).countingLine()))
        }
        previewEventCount = 0
        previewLastEventDirection = ""
        previewLastEventTrackId = ""
        previewLastEventAt = ""
        if (recordDiagnostic) {
            store.insertDiagnostic("info", "calibration", "Preview counts reset")
        }
    }

    /**
     * Logs when the tracking status changes to one with a severity, and logs one recovery entry
     * when it moves to any unlisted status. A new message under the same status is not logged
     * again.
     */
    private fun recordTrackingHealthDiagnosticIfNeeded(pipelineStats: PipelineStats) {
        val severity = trackingDiagnosticSeverity(pipelineStats.trackingHealthStatus)
        val key = pipelineStats.trackingHealthStatus
        if (key == lastTrackingHealthDiagnostic) return
        if (severity == null) {
            if (lastTrackingHealthDiagnostic.isNotBlank()) {
                store.insertDiagnostic(
                    "info",
                    "tracking",
                    "Tracking health recovered",
                    trackingHealthDetails(pipelineStats),
                )
                lastTrackingHealthDiagnostic = ""
            }
            return
        }
        lastTrackingHealthDiagnostic = key
        store.insertDiagnostic(
            severity,
            "tracking",
            "Tracking health ${pipelineStats.trackingHealthStatus}: ${pipelineStats.trackingHealthMessage}",
            trackingHealthDetails(pipelineStats),
        )
    }

    /**
     * Statuses not listed here are treated as healthy and produce no diagnostic.
     */
    private fun trackingDiagnosticSeverity(status: String): String? {
        return when (status) {
            "camera-off" -> "error"
            "detector-error" -> "error"
            "no-detections", "intermittent", "unstable", "no-tracks", "choppy" -> "warn"
            else -> null
        }
    }

    /**
     * Same dedup-and-recover pattern as tracking health, keyed by the policy's alert key. The
     * recovery entry records which alert cleared.
     */
    private fun recordApplianceRuntimeAlertIfNeeded(
        pipelineStats: PipelineStats,
        health: DeviceHealthSnapshot,
    ) {
        val alert = ApplianceRuntimeAlertPolicy.evaluate(
            pipelineStats = pipelineStats,
            health = health,
            serviceRunning = true,
        )
        if (alert == null) {
            if (lastApplianceRuntimeAlert.isNotBlank()) {
                store.insertDiagnostic(
                    "info",
                    "appliance",
                    "Appliance runtime alert recovered",
                    applianceAlertDetails(pipelineStats, health)
                        .put("previousAlert", lastApplianceRuntimeAlert),
                )
                lastApplianceRuntimeAlert = ""
            }
            return
        }
        if (alert.key == lastApplianceRuntimeAlert) return
        lastApplianceRuntimeAlert = alert.key
        store.insertDiagnostic(
            alert.severity,
            "appliance",
            alert.message,
            applianceAlertDetails(pipelineStats, health)
                .put("alertKey", alert.key)
                .put("detail", alert.detail),
        )
    }

    private fun applianceAlertDetails(
        pipelineStats: PipelineStats,
        health: DeviceHealthSnapshot,
    ): JSONObject = JSONObject()
        .put("aiProfile", pipelineStats.aiProfile)
        .put("cameraBound", pipelineStats.cameraBound)
        .put("aiDetectionEnabled", pipelineStats.aiDetectionEnabled)
        .put("framesAnalyzed", pipelineStats.framesAnalyzed)
        .put("inferenceFps", pipelineStats.inferenceFps)
        .put("analysisFps", pipelineStats.analysisFps)
        .put("lastInferenceLatencyMs", pipelineStats.lastInferenceLatencyMs)
        .put("trackingHealthStatus", pipelineStats.trackingHealthStatus)
        .put("trackingHealthMessage", pipelineStats.trackingHealthMessage)
        .put("batteryTemperatureC", health.batteryTemperatureC)
        .put("batteryPercent", health.batteryPercent)
        .put("charging", health.charging)
        .put("wakeLockHeld", health.wakeLockHeld)
        .put("wifiLockHeld", health.wifiLockHeld)
        .put("powerSaveMode", health.powerSaveMode)
        .put("batteryOptimizationIgnored", health.batteryOptimizationIgnored)
        .put("runtimeUsedMemoryMb", health.runtimeUsedMemoryMb)
        .put("runtimeMaxMemoryMb", health.runtimeMaxMemoryMb)

    /**
     * Full tracking counters attached to tracking health entries, so a single row shows both
     * recent and lifetime track behaviour.
     */
    private fun trackingHealthDetails(pipelineStats: PipelineStats): JSONObject = JSONObject()
        .put("trackingHealthStatus", pipelineStats.trackingHealthStatus)
        .put("trackingHealthMessage", pipelineStats.trackingHealthMessage)
        .put("activeTracks", pipelineStats.activeTracks)
        .put("stableTracks", pipelineStats.stableTracks)
        .put("projectedTracks", pipelineStats.projectedTracks)
        .put("recentInferenceFrames", pipelineStats.recentInferenceFrames)
        .put("recentDetectedFrames", pipelineStats.recentDetectedFrames)
        .put("recentDetectionCount", pipelineStats.recentDetectionCount)
        .put("recentDetectionAvgConfidence", pipelineStats.recentDetectionAvgConfidence)
        .put("recentDetectionMinConfidence", pipelineStats.recentDetectionMinConfidence)
        .put("recentDetectionMaxConfidence", pipelineStats.recentDetectionMaxConfidence)
        .put("lastDetections", pipelineStats.lastDetections)
        .put("lastTrackMatches", pipelineStats.lastTrackMatches)
        .put("lastNewTracks", pipelineStats.lastNewTracks)
        .put("lastDroppedTracks", pipelineStats.lastDroppedTracks)
        .put("recentTrackingFrames", pipelineStats.recentTrackingFrames)
        .put("recentDetections", pipelineStats.recentDetections)
        .put("recentTrackMatches", pipelineStats.recentTrackMatches)
        .put("recentNewTracks", pipelineStats.recentNewTracks)
        .put("recentTrackMisses", pipelineStats.recentTrackMisses)
        .put("recentTracksDropped", pipelineStats.recentTracksDropped)
        .put("recentDuplicateStartsSuppressed", pipelineStats.recentDuplicateStartsSuppressed)
        .put("recentTrackMatchRate", pipelineStats.recentTrackMatchRate)
        .put("recentTrackMissRate", pipelineStats.recentTrackMissRate)
        .put("recentTrackDropRate", pipelineStats.recentTrackDropRate)
        .put("totalTracksStarted", pipelineStats.totalTracksStarted)
        .put("totalTrackMatches", pipelineStats.totalTrackMatches)
        .put("totalTrackMisses", pipelineStats.totalTrackMisses)
        .put("totalTracksDropped", pipelineStats.totalTracksDropped)
        .put("totalDuplicateStartsSuppressed", pipelineStats.totalDuplicateStartsSuppressed)

    /**
     * Creating the channel on each call is harmless, because re-creating an existing channel with
     * the same values does nothing.
     */
    private fun notification(): Notification {
        val channelId = "sozo-counter-service"
        val channel = NotificationChannel(
            channelId,
            "SOZO Counter",
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        return Notification.Builder(this, channelId)
            .setContentTitle("SOZO Counter running")
            .setContentText("Counting service is active")
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setOngoing(true)
            .build()
    }

    /**
     * One readiness snapshot shared by processCounting for gating and publishStatus for reporting.
     */
    private data class CountingReadiness(
        val officialCountingEnabled: Boolean,
        val commissioningResetDone: Boolean,
        val commissioningResetAt: String,
        val countingArmed: Boolean,
        val countingCalibrationValid: Boolean,
        val countingCalibrationMessage: String,
        val emptySceneValidated: Boolean,
        val emptySceneValidatedAt: String,
        val previewCountingEnabled: Boolean,
        val previewTrialValidated: Boolean,
        val previewTrialValidatedAt: String,
        val previewTrialInObserved: Boolean,
        val previewTrialOutObserved: Boolean,
        val previewTrialLastObservedAt: String,
    )

    /**
     * Carries the reason and the stats captured under the lock just before the restart, for the
     * watchdog diagnostic.
     */
    private data class PipelineRestartReport(
        val reason: String,
        val stats: PipelineStats,
    )

    companion object {
        const val ACTION_STOP = "sg.elvinix.counter.edge.action.STOP"
        const val ACTION_RESET_PREVIEW_COUNTS = "sg.elvinix.counter.edge.action.RESET_PREVIEW_COUNTS"
        /**
         * Used both for the retention figure in store stats and for the pruning cutoff.
         */
        private const val OFFLINE_RETENTION_DAYS = 90
        private const val COUNTING_WARMUP_MS = 10_000L
        /**
         * One hour, 3,600,000 ms.
         */
        private const val STORE_PRUNE_INTERVAL_MS = 60L * 60L * 1_000L
        private const val SENSITIVE_AI_RECOVERY_COOLDOWN_MS = 30_000L
        private const val MODEL_VERSION = "people-overhead-yolo11n-int8-default"
    }
}
