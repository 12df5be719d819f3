/*
 * Turns one RuntimeStatus snapshot into a single CountGateControlSummary telling the operator what
 * to do next with the count gate. evaluate runs an ordered chain of checks and returns at the
 * first one that matches. Armed official counting goes to officialSummary. Otherwise preview
 * readiness is checked in turn: calibration, telemetry freshness, empty-gate QA and the IN/OUT
 * walk trial. When no earlier rule fires, CountingDecisionGuidancePolicy interprets the decision
 * stats, and its state maps one-to-one onto CountGateControlState. The object keeps no state
 * between calls, and every helper reads only the status and stats it is given.
 */
package sg.elvinix.counter.edge

object CountGateControlSummaryPolicy {
    /**
     * Tolerance for comparing float tuning values with the strict presets, so a value 0.0005 below
     * a preset still counts as meeting it.
     */
    private const val TUNING_EPSILON = 0.001f

    fun evaluate(status: RuntimeStatus): CountGateControlSummary {
        // Official counting wins over all preview checks, but only when all three flags hold: the
        // service is running, official mode is on and counting is armed.
        if (status.serviceRunning && status.officialCountingEnabled && status.countingArmed) {
            return officialSummary(status)
        }

        // The preview rules below need a running service with preview counting on; if either is
        // missing, the gate is reported idle.
        if (!status.serviceRunning || !status.previewCountingEnabled) {
            return summary(
                title = "Count gate idle",
                message = "Start preview to test the count line.",
                metricText = "no live checks",
                state = CountGateControlState.Disabled
            )
        }

        // A blank calibration message falls back to generic guidance, so this branch never shows
        // an empty message.
        if (!status.countingCalibrationValid) {
            return summary(
                title = "Count gate invalid",
                message = status.countingCalibrationMessage.ifBlank {
                    "Fix the counting line before walk testing."
                },
                metricText = "line blocked",
                state = CountGateControlState.Blocked
            )
        }

        // Checked before the empty-gate counts are read; the metric shows the overlay age as
        // formatted by GateTelemetryFreshnessPolicy.
        if (!GateTelemetryFreshnessPolicy.isFresh(status)) {
            return summary(
                title = "Gate updating",
                message = "Wait for a fresh live overlay before QA or walk testing.",
                metricText = GateTelemetryFreshnessPolicy.statusText(status.emptyGateOverlayAgeMs),
                state = CountGateControlState.Waiting
            )
        }

        // Any box or track seen while the gate should be empty blocks testing, e.g. 1 box and 0
        // tracks still blocks; the check is skipped when the stats are unavailable.
        if (status.emptyGateStatsAvailable &&
            (status.emptyGateBoxCount > 0 || status.emptyGateTrackCount > 0)
        ) {
            return blockedGateSummary(status)
        }

        // Sits before the QA check, so a validated trial reports Confirmed even if
        // emptySceneValidated is false.
        if (status.previewTrialValidated) {
            return summary(
                title = "Gate clear",
                message = "Live gate is clear. IN and OUT passes were counted in preview.",
                metricText = trialMetric(
                    status = status,
                    stats = status.previewCountingDecisionStats
                ),
                state = CountGateControlState.Confirmed
            )
        }

        // Empty Gate QA must pass before any walk-test guidance is given.
        if (!status.emptySceneValidated) {
            return summary(
                title = "Gate clear",
                message = "Tap Empty Gate QA before the walk test.",
                metricText = "ready for QA",
                state = CountGateControlState.Check
            )
        }

        // IN is always requested before OUT, and null means both directions are already observed.
        val missingDirection = nextMissingDirection(
            status = status,
            stats = status.previewCountingDecisionStats
        )
        // Applies only after at least one accepted event; e.g. IN seen and OUT not gives the title
        // "Walk OUT next".
        if (missingDirection != null && status.previewCountingDecisionStats.eventsEmitted > 0L) {
            return summary(
                title = "Walk $missingDirection next",
                message = "${observedDirectionsText(status, status.previewCountingDecisionStats)}. " +
                    "Now walk $missingDirection through the yellow gate.",
                metricText = trialMetric(
                    status = status,
                    stats = status.previewCountingDecisionStats
                ),
                state = CountGateControlState.Check
            )
        }

        // No line checks means nobody has reached the line yet; the fallback to IN covers the case
        // where missingDirection is null because both directions are observed.
        if (status.previewCountingDecisionStats.trackLineEvaluations == 0L) {
            return summary(
                title = "Walk ${missingDirection ?: "IN"} first",
                message = "Ready for a clean ${missingDirection ?: "IN"} pass through the yellow gate.",
                metricText = trialMetric(
                    status = status,
                    stats = status.previewCountingDecisionStats
                ),
                state = CountGateControlState.Waiting
            )
        }

        // Line checks exist but no earlier rule applied, so CountingDecisionGuidancePolicy
        // interprets the preview decision stats.
        val hint = CountingDecisionGuidancePolicy.evaluate(status.previewCountingDecisionStats)
        return summary(
            title = hint.title,
            message = hint.message,
            metricText = decisionMetric(status.previewCountingDecisionStats),
            state = when (hint.state) {
                // The when is exhaustive over the guidance enum, so a new guidance state fails
                // compilation until it is mapped here.
                CountingDecisionGuidanceState.Ok -> CountGateControlState.Confirmed
                CountingDecisionGuidanceState.Wait -> CountGateControlState.Waiting
                CountingDecisionGuidanceState.Check -> CountGateControlState.Check
                CountingDecisionGuidanceState.Blocked -> CountGateControlState.Blocked
            }
        )
    }

    /**
     * Produces e.g. "IN ok, OUT missing, 1 accepted, 3 checks"; zero counts are left out entirely,
     * giving just "IN missing, OUT missing".
     */
    private fun trialMetric(
        status: RuntimeStatus,
        stats: CountingDecisionStats
    ): String {
        val inText = if (inObserved(status, stats)) "IN ok" else "IN missing"
        val outText = if (outObserved(status, stats)) "OUT ok" else "OUT missing"
        val accepted = if (stats.eventsEmitted > 0L) ", ${stats.eventsEmitted} accepted" else ""
        val checks = if (stats.trackLineEvaluations > 0L) ", ${stats.trackLineEvaluations} checks" else ""
        return "$inText, $outText$accepted$checks"
    }

    private fun nextMissingDirection(
        status: RuntimeStatus,
        stats: CountingDecisionStats
    ): String? {
        return when {
            !inObserved(status, stats) -> "IN"
            !outObserved(status, stats) -> "OUT"
            else -> null
        }
    }

    /**
     * Falls back to "One direction passed" when neither direction is recognised, e.g.
     * lastAcceptedDirection holds some other value.
     */
    private fun observedDirectionsText(
        status: RuntimeStatus,
        stats: CountingDecisionStats
    ): String {
        val observed = buildList {
            if (inObserved(status, stats)) {
                add("IN passed")
            }
            if (outObserved(status, stats)) {
                add("OUT passed")
            }
        }
        return if (observed.isEmpty()) "One direction passed" else observed.joinToString(", ")
    }

    /**
     * A direction counts as observed if the trial flag recorded it or it was the latest accepted
     * direction; an earlier acceptance not held in the flag is not seen.
     */
    private fun inObserved(
        status: RuntimeStatus,
        stats: CountingDecisionStats
    ): Boolean {
        return status.previewTrialInObserved || stats.lastAcceptedDirection == "IN"
    }

    private fun outObserved(
        status: RuntimeStatus,
        stats: CountingDecisionStats
    ): Boolean {
        return status.previewTrialOutObserved || stats.lastAcceptedDirection == "OUT"
    }

    /**
     * Only the no-event path reports rejections, e.g. 5 checks with 2 young-track and 1
     * low-movement rejects gives "0 accepted, 5 checks, 3 rejects".
     */
    private fun decisionMetric(stats: CountingDecisionStats): String {
        if (stats.trackLineEvaluations == 0L) {
            return "no line checks yet"
        }
        if (stats.eventsEmitted > 0L) {
            return acceptedMetric(stats)
        }
        // Sums all eleven reject counters; a rejection reason not listed here is left out of the
        // total.
        val rejects = stats.rejectedYoungTrack +
            stats.rejectedLowConfidenceTrack +
            stats.rejectedMissedTrack +
            stats.rejectedStaleProjection +
            stats.rejectedNoPreviousState +
            stats.rejectedDuplicateTrackLine +
            stats.rejectedUnconfirmedSides +
            stats.rejectedNoGateCrossing +
            stats.rejectedLowMovement +
            stats.rejectedWeakDirection +
            stats.rejectedOutsideSegment
        return "0 accepted, ${stats.trackLineEvaluations} checks, $rejects rejects"
    }

    private fun acceptedMetric(stats: CountingDecisionStats): String {
        return "${stats.eventsEmitted} accepted, ${stats.trackLineEvaluations} checks"
    }

    /**
     * Each count is pluralised separately, e.g. 1 box and 2 tracks gives "1 box, 2 tracks".
     */
    private fun blockedGateSummary(status: RuntimeStatus): CountGateControlSummary {
        val metricText = "${status.emptyGateBoxCount} ${plural(status.emptyGateBoxCount, "box", "boxes")}, " +
            "${status.emptyGateTrackCount} ${plural(status.emptyGateTrackCount, "track", "tracks")}"

        // If strict tuning is already active, the obstruction is treated as a line or zone
        // placement problem; otherwise the operator is sent to Strict AI first.
        return if (strictAiActive(status)) {
            summary(
                title = "Calibrate gate",
                message = "Move line or zone, then recheck.",
                metricText = metricText,
                state = CountGateControlState.Blocked
            )
        } else {
            summary(
                title = "Use Strict AI",
                message = "Tap Strict AI, then recheck.",
                metricText = metricText,
                state = CountGateControlState.Blocked
            )
        }
    }

    /**
     * Confidence values must be at or above their strict presets within TUNING_EPSILON, and the
     * miss limit at or below its preset, so any looser setting makes this false.
     */
    private fun strictAiActive(status: RuntimeStatus): Boolean {
        return status.detectionScoreThreshold >= VisionTuning.STRICT_DETECTION_THRESHOLD - TUNING_EPSILON &&
            status.trackStartConfidence >= VisionTuning.STRICT_TRACK_START_CONFIDENCE - TUNING_EPSILON &&
            status.trackContinueConfidence >= VisionTuning.STRICT_TRACK_CONTINUE_CONFIDENCE - TUNING_EPSILON &&
            status.maxTrackMisses <= VisionTuning.STRICT_MAX_TRACK_MISSES
    }

    private fun officialSummary(status: RuntimeStatus): CountGateControlSummary {
        val stats = status.officialCountingDecisionStats
        // Calibration is checked again here because the preview calibration check in evaluate is
        // never reached while official counting is armed.
        if (!status.countingCalibrationValid) {
            return summary(
                title = "Live line invalid",
                message = status.countingCalibrationMessage.ifBlank {
                    "Fix the counting line so live counts can be trusted."
                },
                metricText = "line needs setup",
                state = CountGateControlState.Blocked
            )
        }
        // Confirmed only when the latest decision was itself an acceptance; an earlier accepted
        // event followed by a rejection falls through to the guidance below.
        if (stats.eventsEmitted > 0L && stats.lastDecision.startsWith("accepted ")) {
            // A blank direction is shown as COUNT and a blank track id as "-".
            val direction = stats.lastAcceptedDirection.ifBlank { "COUNT" }
            return summary(
                title = "Live counted $direction",
                message = "Server uplink is active. Latest accepted track ${stats.lastAcceptedTrackId.ifBlank { "-" }}.",
                metricText = officialMetric(status, stats),
                state = CountGateControlState.Confirmed
            )
        }
        // The <= comparison also treats a negative counter as no crossings yet.
        if (stats.trackLineEvaluations <= 0L) {
            return summary(
                title = "Waiting for crossing",
                message = "No one has crossed the yellow count line since live started.",
                metricText = officialMetric(status, stats),
                state = CountGateControlState.Waiting
            )
        }

        val hint = CountingDecisionGuidancePolicy.evaluate(stats)
        return summary(
            title = hint.title,
            message = hint.message,
            metricText = officialMetric(status, stats),
            state = when (hint.state) {
                // Same one-to-one mapping as in evaluate; both must change together when a
                // guidance state is added.
                CountingDecisionGuidanceState.Ok -> CountGateControlState.Confirmed
                CountingDecisionGuidanceState.Wait -> CountGateControlState.Waiting
                CountingDecisionGuidanceState.Check -> CountGateControlState.Check
                CountingDecisionGuidanceState.Blocked -> CountGateControlState.Blocked
            }
        )
    }

    private fun officialMetric(
        status: RuntimeStatus,
        stats: CountingDecisionStats
    ): String {
        // The totals come from status while the event count comes from the official stats, e.g.
        // "IN 4, OUT 3, 7 live events".
        return "IN ${status.inCount}, OUT ${status.outCount}, ${stats.eventsEmitted} live events"
    }

    /**
     * Only exactly 1 takes the singular form; 0 and negative counts take the plural.
     */
    private fun plural(count: Int, singular: String, plural: String): String {
        return if (count == 1) singular else plural
    }

    private fun summary(
        title: String,
        message: String,
        metricText: String,
        state: CountGateControlState
    ): CountGateControlSummary {
        return CountGateControlSummary(
            title = title,
            message = message,
            metricText = metricText,
            state = state
        )
    }
}
