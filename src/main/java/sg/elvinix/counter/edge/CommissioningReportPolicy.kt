/*
 * Builds a commissioning report by combining a readiness verdict from ProductionReadinessPolicy
 * with eleven labelled checks computed from the status snapshot and operator flags. Power and soak
 * checks are delegated to their own policies; the rest are decided here. Go-live can be requested
 * only when readiness allows official counting and every check passes, and the title and next
 * action are then drawn from that outcome and the readiness result.
 */
package sg.elvinix.counter.edge

import java.util.Locale

object CommissioningReportPolicy {
    /**
     * Inclusive lower bound: 1.0 fps passes, 0.9 fails.
     */
    private const val MIN_INFERENCE_FPS = 1.0
    /**
     * Inclusive lower bound in MB: 1024 passes, 1000 fails.
     */
    private const val MIN_STORAGE_FREE_MB = 1024L

    private val TRACKING_OK_STATUSES = setOf("ok", "idle")

    fun evaluate(
        status: RuntimeStatus,
        tokenUsable: Boolean,
        aiDetectionEnabled: Boolean,
        officialCountingEnabled: Boolean,
        commissioningResetDone: Boolean,
        emptySceneValidated: Boolean,
        countingLine: CountingLine,
    ): CommissioningReport {
        // Receives the same inputs; only its canEnableOfficialCounting, level and nextStep are
        // read below.
        val readiness = ProductionReadinessPolicy.evaluate(
            status = status,
            tokenUsable = tokenUsable,
            aiDetectionEnabled = aiDetectionEnabled,
            officialCountingEnabled = officialCountingEnabled,
            commissioningResetDone = commissioningResetDone,
            emptySceneValidated = emptySceneValidated,
            countingLine = countingLine,
        )
        val calibration = CountingCalibrationPolicy.evaluate(countingLine)
        // Gate telemetry counts only while the service runs and the freshness policy accepts the
        // snapshot.
        val gateTelemetryReady = status.serviceRunning && GateTelemetryFreshnessPolicy.isFresh(status)
        // Clear means exactly zero boxes and zero tracks on ready telemetry.
        val gateClear = gateTelemetryReady &&
            status.emptyGateBoxCount == 0 &&
            status.emptyGateTrackCount == 0
        val power = ProductionPowerPolicy.evaluate(status)
        // A free-space value of zero or less is treated as not yet measured and passes: 0 passes
        // as "not checked yet", 512 fails, 2048 passes.
        val storageOk = status.storageFreeMb <= 0L || status.storageFreeMb >= MIN_STORAGE_FREE_MB
        val soak = SoakReadinessPolicy.evaluate(status)
        val checks = listOf(
            CommissioningReportCheck(
                label = "Camera",
                value = when {
                    !status.serviceRunning -> "preview stopped"
                    status.cameraBound -> "live"
                    else -> "not active"
                },
                ok = status.serviceRunning && status.cameraBound,
            ),
            CommissioningReportCheck(
                label = "AI inference",
                value = when {
                    // Detail priority is disabled, stopped, detector error, then name and fps; the
                    // ok flag also needs at least 1 fps, so a row reading 0.5 fps still fails.
                    !aiDetectionEnabled -> "disabled"
                    !status.serviceRunning -> "start preview"
                    status.detectorError.isNotBlank() -> status.detectorError
                    else -> "${status.detectorName} ${status.inferenceFps.formatReportFps()} fps"
                },
                ok = aiDetectionEnabled &&
                    status.serviceRunning &&
                    status.detectorError.isBlank() &&
                    status.inferenceFps >= MIN_INFERENCE_FPS,
            ),
            CommissioningReportCheck(
                label = "Tracking",
                value = if (status.trackingHealthMessage.isBlank()) {
                    // Unlike the other rows the text ignores whether the service runs, yet ok
                    // still requires it.
                    status.trackingHealthStatus
                } else {
                    "${status.trackingHealthStatus}: ${status.trackingHealthMessage}"
                },
                ok = status.serviceRunning && status.trackingHealthStatus in TRACKING_OK_STATUSES,
            ),
            CommissioningReportCheck(
                label = "Count gate",
                value = when {
                    // Calibration is reported before telemetry; the last branch is fresh telemetry
                    // with something still at the gate.
                    !calibration.valid -> calibration.message
                    !gateTelemetryReady -> "waiting for live gate telemetry"
                    gateClear -> "clear"
                    else -> GateCountTextPolicy.formatAtGate(status.emptyGateBoxCount, status.emptyGateTrackCount)
                },
                ok = calibration.valid && gateClear,
            ),
            CommissioningReportCheck(
                label = "Empty Gate QA",
                value = if (emptySceneValidated) "passed" else "required",
                ok = emptySceneValidated,
            ),
            CommissioningReportCheck(
                label = "IN/OUT walk test",
                value = if (status.previewTrialValidated) {
                    "passed"
                } else if (status.previewTrialInObserved && !status.previewTrialOutObserved) {
                    "OUT missing"
                } else if (!status.previewTrialInObserved && status.previewTrialOutObserved) {
                    "IN missing"
                } else {
                    "required"
                },
                ok = status.previewTrialValidated,
            ),
            CommissioningReportCheck(
                label = "Power",
                value = power.value,
                ok = power.ok,
            ),
            CommissioningReportCheck(
                label = "Soak run",
                value = soak.value,
                ok = soak.ok,
            ),
            CommissioningReportCheck(
                label = "Storage",
                value = if (status.storageFreeMb > 0L) "${status.storageFreeMb} MB free" else "not checked yet",
                ok = storageOk,
            ),
            CommissioningReportCheck(
                label = "Backend token",
                value = if (tokenUsable) "configured" else "missing or placeholder",
                ok = tokenUsable,
            ),
            CommissioningReportCheck(
                label = "Go-live reset",
                value = if (commissioningResetDone) "done" else "required before official mode",
                ok = commissioningResetDone,
            ),
        )
        // Both conditions are needed: readiness can allow official counting while a row here, such
        // as storage or soak, still fails.
        val canRequestGoLive = readiness.canEnableOfficialCounting && checks.all { it.ok }
        val title = when {
            canRequestGoLive -> "Commissioning report: ready for go-live"
            // Ready wins first; otherwise only the exact readiness level "blocked" picks the
            // blocked title, and every other level reads as action required.
            readiness.level == "blocked" -> "Commissioning report: blocked"
            else -> "Commissioning report: action required"
        }

        return CommissioningReport(
            title = title,
            nextAction = readiness.nextStep,
            canRequestGoLive = canRequestGoLive,
            checks = checks,
        )
    }

    private fun Double.formatReportFps(): String {
        // Locale.US keeps a dot as the decimal separator whatever the device locale; one decimal
        // place, so 12.34 becomes "12.3".
        return String.format(Locale.US, "%.1f", this)
    }
}
