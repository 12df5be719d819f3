/*
 * Turns one RuntimeStatus snapshot into a single piece of commissioning guidance: a level, a
 * title, a message and an optional suggested action. evaluate runs an ordered when chain where the
 * first matching condition wins, so earlier checks mask later ones. For example, a stopped preview
 * is reported even when the phone is also hot. VisionQaPolicy is consulted once per call for its
 * vision status. The private helpers hold the compound tests for strict tuning, empty-gate
 * readiness and the recent-restart window. The object keeps no state; the caller supplies the
 * clock through nowMs.
 */
package sg.elvinix.counter.edge

object RuntimePerformanceGuidancePolicy {
    /**
     * Level strings placed in guidance.level; LEVEL_BLOCKED is produced only by the overheating
     * branch.
     */
    const val LEVEL_OK = "ok"
    const val LEVEL_CHECK = "check"
    const val LEVEL_BLOCKED = "blocked"

    /**
     * At or above 45 C the result is blocked. At or above 42 C only a late warning is given, and
     * only when no earlier branch matched.
     */
    private const val MAX_SAFE_BATTERY_TEMP_C = 45.0
    private const val WARM_BATTERY_TEMP_C = 42.0
    /**
     * Together with the next constant these form the inclusive band 1.0..2.0 fps that flags
     * Accurate AI as near its limit. For example, 1.5 fps matches, while 0.9 or 2.1 fps do not.
     */
    private const val MIN_INFERENCE_FPS = 1.0
    private const val MIN_PRODUCTION_ACCURATE_FPS = 2.0
    /**
     * A minimum sample of recent frames, so the near-limit warning is not raised from a handful of
     * early frames.
     */
    private const val MIN_RECENT_INFERENCE_FRAMES = 20
    /**
     * Window of 120,000 ms (two minutes) during which a pipeline restart is still reported.
     */
    private const val PIPELINE_RECOVERY_NOTICE_MS = 120_000L
    /**
     * Tolerance for the float comparisons in strictAiActive, so tuned values stored a hair below
     * the strict constants still count as strict.
     */
    private const val TUNING_EPSILON = 0.001f

    /**
     * Vision statuses from VisionQaPolicy that lead to Sensitive AI advice.
     */
    private val SENSITIVE_AI_VISION_STATUSES = setOf("no-detections", "sparse-detections", "weak-detections", "no-tracks")
    /**
     * Tracking health values that produce the unstable-tracking warning.
     */
    private val CHOPPY_TRACKING_STATUSES = setOf("unstable", "choppy", "intermittent")

    /**
     * Branch order is the priority order: service, heat, power saving, charging, recent restart,
     * AI speed, idle tracking, empty gate, vision, tracking stability, warmth, then the fallback.
     */
    fun evaluate(status: RuntimeStatus, nowMs: Long = System.currentTimeMillis()): RuntimePerformanceGuidance {
        // Computed up front even when an earlier branch wins.
        val visionGuidance = VisionQaPolicy.evaluate(status)
        return when {
            !status.serviceRunning -> guidance(
                level = LEVEL_CHECK,
                title = "Preview is stopped",
                message = "Start Preview to verify camera, AI speed, tracking stability, and the count gate.",
                action = RuntimePerformanceAction.START_PREVIEW,
            )
            status.batteryTemperatureC >= MAX_SAFE_BATTERY_TEMP_C -> guidance(
                level = LEVEL_BLOCKED,
                title = "Phone is too hot",
                message = "Stop Preview and let the phone cool before commissioning. Improve ventilation or reduce direct sunlight.",
                action = RuntimePerformanceAction.STOP_PREVIEW,
            )
            status.powerSaveMode -> guidance(
                level = LEVEL_CHECK,
                title = "Power saver is on",
                message = "Disable Android power saving for reliable 24/7 camera and AI processing.",
            )
            !status.charging -> guidance(
                level = LEVEL_CHECK,
                title = "External power missing",
                message = "Connect permanent USB power before go-live; battery-only operation is for short calibration tests.",
            )
            // The message interpolates pipelineRestartReason, which recentPipelineRecovery has
            // already required to be non-blank.
            recentPipelineRecovery(status, nowMs) -> guidance(
                level = LEVEL_CHECK,
                title = "Pipeline recovered",
                message = "Camera/AI restarted after ${status.pipelineRestartReason}. Keep Preview running and verify the gate stays fresh before go-live.",
            )
            // Skipped when the profile is already Fast; a slow Fast profile falls through to the
            // later branches.
            visionGuidance.status == "slow-inference" &&
                status.aiProfile != AiPerformanceProfile.FAST.id -> guidance(
                level = LEVEL_CHECK,
                title = "AI is running slowly",
                message = "Switch to Fast AI, keep the phone powered, and avoid hot enclosed mounts.",
                action = RuntimePerformanceAction.APPLY_FAST_AI,
            )
            // Reached only when the slow-inference branch did not match. Both range ends are
            // inclusive.
            status.aiProfile == AiPerformanceProfile.ACCURATE.id &&
                status.recentInferenceFrames >= MIN_RECENT_INFERENCE_FRAMES &&
                status.inferenceFps in MIN_INFERENCE_FPS..MIN_PRODUCTION_ACCURATE_FPS -> guidance(
                level = LEVEL_CHECK,
                title = "Accurate AI is near speed limit",
                message = "Use Fast AI for production if walk-test counts stay reliable at the lower resolution.",
                action = RuntimePerformanceAction.APPLY_FAST_AI,
            )
            // Idle tracking returns OK before any empty-gate branch runs, so gate detections are
            // not reported while tracking is idle.
            status.trackingHealthStatus == "idle" -> guidance(
                level = LEVEL_OK,
                title = "Runtime ready",
                message = "Gate is clear; ask one person to walk through the line for the IN/OUT test.",
            )
            // OK only while the empty scene is not yet validated and the gate stats show zero
            // boxes and zero tracks.
            emptyGateQaReady(status) -> guidance(
                level = LEVEL_OK,
                title = "Empty gate ready",
                message = "The count gate is clear. Run Empty Gate QA before tuning AI sensitivity.",
            )
            // Both busy-gate branches share the same test. If strict tuning is already active, the
            // result points to calibration with no action; otherwise the next branch offers
            // APPLY_STRICT_AI.
            status.emptyGateStatsAvailable &&
                (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0) &&
                strictAiActive(status) -> guidance(
                level = LEVEL_CHECK,
                title = "Gate needs calibration",
                message = "Strict AI is already active. Use Calibrate Live to move or shrink the yellow gate away from reflections, door edges, posters, and screens.",
            )
            status.emptyGateStatsAvailable &&
                (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0) -> guidance(
                level = LEVEL_CHECK,
                title = "False detection at count gate",
                message = "Tap Use Strict AI, wait for preview to reload, then rerun Empty Gate QA. If the gate stays busy, calibrate the line or zone.",
                action = RuntimePerformanceAction.APPLY_STRICT_AI,
            )
            // Uses VisionQaPolicy's recommendation, or the fixed text when that recommendation is
            // blank.
            visionGuidance.status in SENSITIVE_AI_VISION_STATUSES -> guidance(
                level = LEVEL_CHECK,
                title = "People are not tracked reliably",
                message = visionGuidance.recommendation.ifBlank {
                    "Apply Sensitive AI, improve lighting, and keep people visible before and after crossing."
                },
                action = RuntimePerformanceAction.APPLY_SENSITIVE_AI,
            )
            status.trackingHealthStatus in CHOPPY_TRACKING_STATUSES -> guidance(
                level = LEVEL_CHECK,
                title = "Tracking is unstable",
                message = "Reduce motion blur, reflections, and occlusion. Test with one person at a time before go-live.",
            )
            status.batteryTemperatureC >= WARM_BATTERY_TEMP_C -> guidance(
                level = LEVEL_CHECK,
                title = "Phone is warm",
                message = "Keep monitoring temperature; improve airflow if it rises during a long preview run.",
            )
            else -> guidance(
                level = LEVEL_OK,
                title = "Runtime looks usable",
                message = "Camera, AI speed, and tracking health are currently within the commissioning range.",
            )
        }
    }

    /**
     * Exposes the same restart-window test as evaluate, with the same default clock.
     */
    fun pipelineRecoveryNoticeActive(status: RuntimeStatus, nowMs: Long = System.currentTimeMillis()): Boolean =
        recentPipelineRecovery(status, nowMs)

    private fun guidance(
        level: String,
        title: String,
        message: String,
        action: RuntimePerformanceAction = RuntimePerformanceAction.NONE,
    ): RuntimePerformanceGuidance =
        RuntimePerformanceGuidance(level = level, title = title, message = message, action = action)

    /**
     * Strict means each threshold is at or above its strict constant minus the epsilon, and the
     * miss allowance is at or below the strict maximum. A threshold 0.0005 below its strict value
     * still passes.
     */
    private fun strictAiActive(status: RuntimeStatus): Boolean =
        status.detectionScoreThreshold >= VisionTuning.STRICT_DETECTION_THRESHOLD - TUNING_EPSILON &&
            status.trackStartConfidence >= VisionTuning.STRICT_TRACK_START_CONFIDENCE - TUNING_EPSILON &&
            status.trackContinueConfidence >= VisionTuning.STRICT_TRACK_CONTINUE_CONFIDENCE - TUNING_EPSILON &&
            status.maxTrackMisses <= VisionTuning.STRICT_MAX_TRACK_MISSES

    /**
     * True only before the empty scene has been validated, and only once gate stats exist and show
     * nothing at the gate.
     */
    private fun emptyGateQaReady(status: RuntimeStatus): Boolean =
        !status.emptySceneValidated &&
            status.emptyGateStatsAvailable &&
            status.emptyGateBoxCount == 0 &&
            status.emptyGateTrackCount == 0

    /**
     * A restart is recent only if it has a reason and a positive timestamp, and its age falls in
     * 0..120,000 ms inclusive. For example, a restart at 1,000,000 checked at 1,090,000 gives an
     * age of 90,000, so the notice shows. Checked at 1,130,000 it does not. A timestamp later than
     * nowMs gives a negative age and is excluded.
     */
    private fun recentPipelineRecovery(status: RuntimeStatus, nowMs: Long): Boolean {
        if (status.pipelineRestartReason.isBlank()) return false
        if (status.pipelineRestartedAtMs <= 0L) return false
        val ageMs = nowMs - status.pipelineRestartedAtMs
        return ageMs in 0..PIPELINE_RECOVERY_NOTICE_MS
    }
}
