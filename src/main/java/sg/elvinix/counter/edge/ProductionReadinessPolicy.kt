/*
 * Turns runtime status and operator settings into one readiness verdict: a level, a title, a next
 * step, detail lines and whether official counting may be enabled. evaluate first computes the
 * line calibration, vision QA, soak and gate-telemetry freshness results. It then walks a when
 * chain, and the first failing branch wins. Only the two final READY branches allow official
 * counting. The private helpers build the vision and gate detail text and detect whether strict AI
 * thresholds are in force.
 */
package sg.elvinix.counter.edge

object ProductionReadinessPolicy {
    /**
     * In evaluate, BLOCKED marks hardware or configuration problems, CHECK marks commissioning
     * steps still open, PREVIEW appears only while the service is stopped, and READY belongs to
     * the last two branches.
     */
    const val LEVEL_BLOCKED = "blocked"
    const val LEVEL_CHECK = "check"
    const val LEVEL_PREVIEW = "preview"
    const val LEVEL_READY = "ready"

    /**
     * This tolerance absorbs float rounding, so a threshold stored at the strict value minus
     * 0.0005 still counts as strict.
     */
    private const val TUNING_EPSILON = 0.001f

    fun evaluate(
        status: RuntimeStatus,
        tokenUsable: Boolean,
        aiDetectionEnabled: Boolean,
        officialCountingEnabled: Boolean,
        commissioningResetDone: Boolean,
        emptySceneValidated: Boolean,
        countingLine: CountingLine,
    ): ProductionReadinessResult {
        // All three policy results are computed up front, although each is read only by its own
        // branch below.
        val calibration = CountingCalibrationPolicy.evaluate(countingLine)
        val vision = VisionQaPolicy.evaluate(status)
        val soak = SoakReadinessPolicy.evaluate(status)
        val previewValidated = status.previewTrialValidated
        // Freshness is forced false while the service is stopped, so telemetry from a stopped
        // service never counts as fresh.
        val gateTelemetryFresh = status.serviceRunning && GateTelemetryFreshnessPolicy.isFresh(status)
        // Requiring fresh telemetry keeps stale counts from being reported as false detections.
        // Any nonzero count triggers the block, for example 0 boxes with 1 track.
        val liveGateBlocked = status.serviceRunning && gateTelemetryFresh &&
            (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0)

        return when {
            // This branch comes first, so a stopped service reports PREVIEW even when AI is off or
            // the camera is unbound.
            !status.serviceRunning -> result(
                level = LEVEL_PREVIEW,
                title = "Start preview validation",
                nextStep = "Tap Start Preview with official counting off, then wait until the live overlay appears.",
                details = listOf(
                    "Official uploads remain disabled in preview mode.",
                    "After the overlay appears, walk one IN and one OUT test across the yellow count gate.",
                ),
                canEnableOfficialCounting = false,
            )

            !aiDetectionEnabled -> result(
                level = LEVEL_BLOCKED,
                title = "AI detection is off",
                nextStep = "Enable AI detection, save settings, and restart the counter.",
                details = listOf("The phone cannot validate people tracking while AI detection is disabled."),
                canEnableOfficialCounting = false,
            )

            // The service's last error is shown when it is not blank; otherwise a generic line
            // explains that frames are missing.
            !status.cameraBound -> result(
                level = LEVEL_BLOCKED,
                title = "Camera is not active",
                nextStep = "Stop and start the counter; if it stays inactive, reboot the phone and reopen SOZO Counter.",
                details = listOf(status.lastError.ifBlank { "Camera frames are not reaching the counting service." }),
                canEnableOfficialCounting = false,
            )

            // The calibration message from CountingCalibrationPolicy becomes the only detail line.
            !calibration.valid -> result(
                level = LEVEL_BLOCKED,
                title = "Counting line needs calibration",
                nextStep = "Move the line across the doorway and aim the green IN handle perpendicular to the line.",
                details = listOf(calibration.message),
                canEnableOfficialCounting = false,
            )

            // Vision QA is checked before gate telemetry, so poor detection or tracking is
            // reported ahead of any gate problem.
            !vision.passed -> visionResult(vision, status)

            // The serviceRunning test is always true by this point, because the first branch
            // returns otherwise, so this branch fires only on stale telemetry.
            status.serviceRunning && !gateTelemetryFresh -> result(
                level = LEVEL_CHECK,
                title = "Waiting for live gate telemetry",
                nextStep = "Keep Preview running until the overlay updates, then rerun Empty Gate QA.",
                details = listOf(
                    GateTelemetryFreshnessPolicy.statusText(status.emptyGateOverlayAgeMs),
                    "Fresh gate telemetry is required before walk-test validation or official go-live.",
                ),
                canEnableOfficialCounting = false,
            )

            // Both the title and the next step depend on strict AI. When strict AI is already
            // active, the operator is sent to Calibrate Live; otherwise the first step is Apply
            // Strict AI.
            liveGateBlocked -> result(
                level = LEVEL_CHECK,
                title = if (strictAiActive(status)) {
                    "Gate needs live calibration"
                } else {
                    "False detection at count gate"
                },
                nextStep = if (strictAiActive(status)) {
                    "Tap Calibrate Live and move the yellow line or cyan zone until boxes and tracks disappear, then save and rerun Empty Gate QA."
                } else {
                    "Tap Apply Strict AI, wait for preview to reload, then rerun Empty Gate QA."
                },
                details = gateBlockedDetails(status),
                canEnableOfficialCounting = false,
            )

            // The empty-gate check must pass before the walk test is requested, matching the order
            // the detail text asks for.
            !emptySceneValidated -> result(
                level = LEVEL_CHECK,
                title = "Run Empty Gate QA",
                nextStep = "Clear the doorway, wait for the overlay to settle, then tap Empty Gate QA.",
                details = listOf(
                    "This catches false positives from glare, reflections, posters, and overly sensitive thresholds.",
                    "Run this before the IN/OUT walk test.",
                ),
                canEnableOfficialCounting = false,
            )

            // The detail line reports each direction separately, so a half-finished walk test
            // shows which crossing is still missing.
            !previewValidated -> result(
                level = LEVEL_CHECK,
                title = "Run the IN/OUT walk test",
                nextStep = "Tap Reset Preview, then walk once IN and once OUT through the yellow count gate.",
                details = listOf(
                    previewDirectionDetail(status),
                    "Keep the person visible before and after crossing so the tracker can keep the same ID.",
                ),
                canEnableOfficialCounting = false,
            )

            // The token is checked only after preview validation, so an operator can finish every
            // preview step without a token.
            !tokenUsable -> result(
                level = LEVEL_CHECK,
                title = "Device token missing",
                nextStep = "Enter the real SOZO device token before enabling official counting.",
                details = listOf("Preview counting can continue without writing official events."),
                canEnableOfficialCounting = false,
            )

            // The reset is checked after the token, so its prompt appears only when everything
            // before arming has passed.
            !commissioningResetDone -> result(
                level = LEVEL_CHECK,
                title = "Reset counts before go-live",
                nextStep = "Tap Reset Counts after calibration so official occupancy starts from a clean baseline.",
                details = listOf("This is required only before arming official counting."),
                canEnableOfficialCounting = false,
            )

            // Soak is the last gate before READY; soak.value is shown verbatim as the run
            // progress.
            !soak.ok -> result(
                level = LEVEL_CHECK,
                title = "Complete stable preview soak",
                nextStep = "Keep Preview running until the camera, AI, tracking, gate, and power stay stable for 5 minutes.",
                details = listOf(
                    "Soak run: ${soak.value}",
                    "This prevents a momentary good frame from enabling unattended official counting.",
                ),
                canEnableOfficialCounting = false,
            )

            // Armed is reported only when the setting is on and status.countingArmed is true. If
            // the setting is on but counting is not armed, evaluate falls to the else branch and
            // asks the operator to enable and start.
            officialCountingEnabled && status.countingArmed -> result(
                level = LEVEL_READY,
                title = "Production counting armed",
                nextStep = "Leave the phone mounted and powered; monitor diagnostics after the first operating hour.",
                details = listOf("Official count events and uploads are enabled."),
                canEnableOfficialCounting = true,
            )

            else -> result(
                level = LEVEL_READY,
                title = "Ready for production",
                nextStep = "Enable Official counting and uploads, save settings, then start the counter.",
                details = listOf("Camera, AI, tracking, line geometry, and preview IN/OUT trial have passed."),
                canEnableOfficialCounting = true,
            )
        }
    }

    /**
     * Always returns CHECK with official counting disabled, whatever the vision status.
     */
    private fun visionResult(
        vision: VisionQaResult,
        status: RuntimeStatus,
    ): ProductionReadinessResult {
        // Known vision status codes map to fixed instructions. Any other code uses
        // vision.recommendation, or a generic line when that is blank.
        val nextStep = when (vision.status) {
            "no-detections" -> "Place a person under the camera, confirm the path is inside the detection zone, then apply Sensitive AI."
            "sparse-detections" -> "Aim the phone closer to the walking path or lower the mount so people occupy more of the frame."
            "weak-detections" -> "Improve lighting and reduce glare; keep Sensitive AI active while testing."
            "slow-inference" -> "Use the Accurate profile only for calibration; switch to Balanced if FPS stays below 1.0."
            "no-tracks" -> "Lower track start confidence or keep the person visible longer before crossing the line."
            "duplicate-id-risk" -> "Tracker IDs are close to splitting; reduce motion blur, avoid occlusion, and retest one person at a time."
            "unstable-tracking" -> "Reduce motion blur, reflections, and occlusion; test with one person at a time first."
            "collecting" -> "Keep the preview running until at least 30 inference frames are sampled."
            else -> vision.recommendation.ifBlank { "Fix the vision QA issue, then run Commissioning QA again." }
        }
        return result(
            level = LEVEL_CHECK,
            title = "Vision is not production-ready",
            nextStep = nextStep,
            details = buildList {
                add(vision.message)
                // Renders, for example, "Detections: 12 boxes in 9/30 frames".
                add("Detections: " + status.recentDetectionCount + " boxes in " +
                    status.recentDetectedFrames + "/" + status.recentInferenceFrames + " frames")
                add("Tracks: " + status.activeTracks + " active, " + status.stableTracks + " stable")
                // A non-blank recommendation is appended as an extra detail line, so for unknown
                // status codes it appears both as the next step and as a detail.
                if (vision.recommendation.isNotBlank()) {
                    add(vision.recommendation)
                }
            },
            canEnableOfficialCounting = false,
        )
    }

    /**
     * Produces one of four combinations, for example "IN observed, OUT missing".
     */
    private fun previewDirectionDetail(status: RuntimeStatus): String {
        val inObserved = if (status.previewTrialInObserved) "IN observed" else "IN missing"
        val outObserved = if (status.previewTrialOutObserved) "OUT observed" else "OUT missing"
        return inObserved + ", " + outObserved
    }

    /**
     * The stable-track noun is singular only for exactly 1, for example "…, 0 stable tracks.". The
     * box and track text comes from GateCountTextPolicy.
     */
    private fun gateBlockedDetails(status: RuntimeStatus): List<String> {
        val currentGate = "Current gate: " +
            GateCountTextPolicy.format(status.emptyGateBoxCount, status.emptyGateTrackCount) +
            ", " + status.emptyGateStableTrackCount + " " +
            (if (status.emptyGateStableTrackCount == 1) "stable track" else "stable tracks") + "."
        // With strict AI already active, only the fixed-object hint is added; otherwise the text
        // explains Strict AI first and names Calibrate Live as the fallback.
        return if (strictAiActive(status)) {
            listOf(
                currentGate,
                "Strict AI is already active, so the remaining blocker is likely a fixed object, reflection, screen, poster, or door edge near the count line.",
            )
        } else {
            listOf(
                currentGate,
                "Strict AI raises detection and tracking thresholds without enabling official uploads.",
                "If the gate stays busy after Strict AI, use Calibrate Live to move the line or detection zone.",
            )
        }
    }

    /**
     * All four conditions must hold. The three confidences must be at or above their strict values
     * minus the tolerance, and maxTrackMisses must be at or below the strict limit. Loosening any
     * single one makes this false.
     */
    private fun strictAiActive(status: RuntimeStatus): Boolean =
        status.detectionScoreThreshold >= VisionTuning.STRICT_DETECTION_THRESHOLD - TUNING_EPSILON &&
            status.trackStartConfidence >= VisionTuning.STRICT_TRACK_START_CONFIDENCE - TUNING_EPSILON &&
            status.trackContinueConfidence >= VisionTuning.STRICT_TRACK_CONTINUE_CONFIDENCE - TUNING_EPSILON &&
            status.maxTrackMisses <= VisionTuning.STRICT_MAX_TRACK_MISSES

    /**
     * Named-argument pass-through to the result constructor, which keeps the branches above
     * uniform.
     */
    private fun result(
        level: String,
        title: String,
        nextStep: String,
        details: List<String>,
        canEnableOfficialCounting: Boolean,
    ): ProductionReadinessResult = ProductionReadinessResult(
        level = level,
        title = title,
        nextStep = nextStep,
        details = details,
        canEnableOfficialCounting = canEnableOfficialCounting,
    )
}
