/*
 * Turns one runtime status snapshot plus operator flags into six checklist steps in a fixed order.
 * Each step's detail text comes from the first matching when branch, while its ok flag is a
 * separate expression, so the two must be kept in step by hand. The counting line's calibration
 * feeds only the count gate step.
 */
package sg.elvinix.counter.edge

object CommissioningChecklistPolicy {
    /**
     * Only these exact, case-sensitive strings count as healthy tracking; any other status fails
     * the step.
     */
    private val TRACKING_OK_STATUSES = setOf("ok", "idle")

    fun evaluate(
        status: RuntimeStatus,
        tokenUsable: Boolean,
        aiDetectionEnabled: Boolean,
        commissioningResetDone: Boolean,
        emptySceneValidation: EmptySceneValidation,
        countingLine: CountingLine,
    ): List<CommissioningChecklistStep> {
        // Evaluated once up front; the gate step reads both its valid flag and its message.
        val calibration = CountingCalibrationPolicy.evaluate(countingLine)
        return listOf(
            CommissioningChecklistStep(
                label = "Preview camera",
                detail = when {
                    // Service state is checked first, so a camera-bound flag left set while the
                    // service is stopped still reads as not running.
                    !status.serviceRunning -> "not running"
                    status.cameraBound -> "live"
                    else -> "service running, camera not active"
                },
                ok = status.serviceRunning && status.cameraBound,
            ),
            CommissioningChecklistStep(
                label = "AI tracking",
                detail = when {
                    !aiDetectionEnabled -> "disabled"
                    !status.serviceRunning -> "start preview"
                    status.trackingHealthMessage.isNotBlank() -> "${status.trackingHealthStatus}: ${status.trackingHealthMessage}"
                    else -> status.trackingHealthStatus
                },
                ok = aiDetectionEnabled && status.serviceRunning && status.trackingHealthStatus in TRACKING_OK_STATUSES,
            ),
            CommissioningChecklistStep(
                label = "Count gate",
                detail = when {
                    // Gate detail checks in order: service, calibration, telemetry presence,
                    // telemetry freshness, then counts; the first failing stage is the one
                    // reported.
                    !status.serviceRunning -> "start preview"
                    !calibration.valid -> calibration.message
                    !status.emptyGateStatsAvailable -> "waiting for gate telemetry"
                    !GateTelemetryFreshnessPolicy.isFresh(status) -> GateTelemetryFreshnessPolicy.statusText(status.emptyGateOverlayAgeMs)
                    // With no boxes or tracks at the gate, the text depends on whether Empty Gate
                    // QA has passed; otherwise the counts are shown with a blocked prefix.
                    status.emptyGateBoxCount <= 0 && status.emptyGateTrackCount <= 0 -> if (emptySceneValidation.validated) {
                        "empty gate validated"
                    } else {
                        GateCountTextPolicy.formatAtYellowGate(status.emptyGateBoxCount, status.emptyGateTrackCount)
                    }
                    else -> "blocked: ${GateCountTextPolicy.formatAtYellowGate(status.emptyGateBoxCount, status.emptyGateTrackCount)}"
                },
                ok = status.serviceRunning &&
                    calibration.valid &&
                    GateTelemetryFreshnessPolicy.isFresh(status) &&
                    status.emptyGateBoxCount == 0 &&
                    status.emptyGateTrackCount == 0,
            ),
            CommissioningChecklistStep(
                label = "Empty Gate QA",
                detail = if (emptySceneValidation.validated) "validated" else "run Empty Gate QA",
                ok = emptySceneValidation.validated,
            ),
            CommissioningChecklistStep(
                label = "IN/OUT trial",
                detail = when {
                    // Full validation outranks the partial IN and OUT flags; both observed without
                    // validation falls to the last branch.
                    status.previewTrialValidated -> "IN/OUT validated"
                    status.previewTrialInObserved && !status.previewTrialOutObserved -> "IN ok, OUT missing"
                    !status.previewTrialInObserved && status.previewTrialOutObserved -> "IN missing, OUT ok"
                    else -> "IN missing, OUT missing"
                },
                ok = status.previewTrialValidated,
            ),
            CommissioningChecklistStep(
                label = "Go-live lock",
                detail = when {
                    // Token, then reset, then official state; ok needs a usable token and a done
                    // reset, and arming only while official counting is on, so with official mode
                    // off the step passes.
                    !tokenUsable -> "device token missing"
                    !commissioningResetDone -> "reset counts before official mode"
                    status.officialCountingEnabled && status.countingArmed -> "official counting armed"
                    status.officialCountingEnabled -> "official counting not armed"
                    else -> "ready after official mode is enabled"
                },
                ok = tokenUsable && commissioningResetDone && (!status.officialCountingEnabled || status.countingArmed),
            ),
        )
    }
}
