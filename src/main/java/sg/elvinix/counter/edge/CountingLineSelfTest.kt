/*
 * Checks a counting line by first applying the calibration policy, then driving two fresh engines
 * with a synthetic track through the line midpoint, once along the in-direction and once against
 * it. The test passes only when the forward run yields exactly one IN event and the reverse run
 * exactly one OUT event. The result also carries each run's total event count and its engine's
 * last decision text.
 */
package sg.elvinix.counter.edge

import kotlin.math.hypot

object CountingLineSelfTest {
    /**
     * Each run uses four points: 0.14 and 0.07 before the line, then 0.07 and 0.14 past it, so the
     * crossing falls between the second and third frames.
     */
    private const val INNER_SPAN = 0.07f
    private const val TRACK_SPAN = 0.14f
    private const val SYNTHETIC_CONFIDENCE = 0.9f

    fun run(line: CountingLine): CountingLineSelfTestResult {
        val calibration = CountingCalibrationPolicy.evaluate(line)
        // An invalid calibration ends the test at once, before any engine is built, with zero
        // events and the calibration message.
        if (!calibration.valid) {
            return CountingLineSelfTestResult(
                passed = false,
                inEvents = 0,
                outEvents = 0,
                message = calibration.message,
                inLastDecision = "",
                outLastDecision = ""
            )
        }

        // The floor stops a division by zero on a zero-length vector; for example, direction (3,
        // 4) has length 5, giving the unit vector (0.6, 0.8).
        val directionLength = hypot(line.inDirectionX, line.inDirectionY).coerceAtLeast(0.001f)
        val unitX = line.inDirectionX / directionLength
        val unitY = line.inDirectionY / directionLength
        val centerX = (line.startX + line.endX) / 2f
        val centerY = (line.startY + line.endY) / 2f

        // Each direction gets its own engine, so its events and last decision reflect only that
        // run.
        val inEngine = CountingEngine("self-test", "self-test")
        inEngine.replaceLines(listOf(line))
        // Offsets go from negative to positive, so the track moves along the in-direction; the OUT
        // run below reverses the order.
        val inOffsets = listOf(-TRACK_SPAN, -INNER_SPAN, INNER_SPAN, TRACK_SPAN)
        val inEvents = feedSyntheticTrack(
            engine = inEngine,
            trackId = "self-test-in",
            centerX = centerX,
            centerY = centerY,
            unitX = unitX,
            unitY = unitY,
            offsets = inOffsets
        )

        val outEngine = CountingEngine("self-test", "self-test")
        outEngine.replaceLines(listOf(line))
        val outOffsets = listOf(TRACK_SPAN, INNER_SPAN, -INNER_SPAN, -TRACK_SPAN)
        val outEvents = feedSyntheticTrack(
            engine = outEngine,
            trackId = "self-test-out",
            centerX = centerX,
            centerY = centerY,
            unitX = unitX,
            unitY = unitY,
            offsets = outOffsets
        )

        // Only events in the expected direction count toward passing, while the result reports
        // every event; one IN plus a stray OUT still passes.
        val inCount = inEvents.count { it.direction == Direction.IN }
        val outCount = outEvents.count { it.direction == Direction.OUT }
        val passed = inCount == 1 && outCount == 1

        return CountingLineSelfTestResult(
            passed = passed,
            inEvents = inEvents.size,
            outEvents = outEvents.size,
            message = if (passed) {
                "Line self-test passed: synthetic IN and OUT counted"
            } else {
                "Line self-test failed: direction must cross the line more directly"
            },
            inLastDecision = inEngine.decisionStats().lastDecision,
            outLastDecision = outEngine.decisionStats().lastDecision
        )
    }

    // Moves a synthetic track along the line normal through the line midpoint, one frame per offset.
    private fun feedSyntheticTrack(
        engine: CountingEngine,
        trackId: String,
        centerX: Float,
        centerY: Float,
        unitX: Float,
        unitY: Float,
        offsets: List<Float>
    ): List<CountEvent> {
        val events = mutableListOf<CountEvent>()
        // For example, center (0.5, 0.5) and unit (0, 1) give y values 0.36, 0.43, 0.57 and 0.64.
        val history = offsets.map { offset ->
            TrackPoint(
                x = centerX + unitX * offset,
                y = centerY + unitY * offset
            )
        }
        history.forEachIndexed { index, point ->
            val previous = history.getOrNull(index - 1)
            // Each frame reports a 0.08-wide box around the point, an age starting at 4, the step
            // since the previous point as velocity (zero on the first frame), and every point so
            // far as the trail.
            val track = Track(
                id = trackId,
                centerX = point.x,
                centerY = point.y,
                confidence = SYNTHETIC_CONFIDENCE,
                ageFrames = index + 4,
                left = point.x - 0.04f,
                top = point.y - 0.04f,
                right = point.x + 0.04f,
                bottom = point.y + 0.04f,
                velocityX = if (previous == null) 0f else point.x - previous.x,
                velocityY = if (previous == null) 0f else point.y - previous.y,
                trail = history.take(index + 1)
            )
            // One track goes in per frame, and events from all frames are collected in order.
            events += engine.processTracks(listOf(track))
        }
        return events
    }
}
