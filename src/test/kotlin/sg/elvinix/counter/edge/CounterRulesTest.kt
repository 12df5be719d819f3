/*
 * Checks the counter's pure decision policies by building inputs by hand and comparing the
 * verdicts: whether official counting may be armed, whether preview counting runs, why the
 * pipeline should restart, and which tracking health status a set of pipeline statistics yields.
 * Each test starts from one input that passes and then changes one field at a time, so every
 * failing case isolates a single gate. The stats helper fixes the fields the tests do not vary (AI
 * on, a 640x480 frame, one active and stable track), so only the named overrides differ between
 * cases.
 */
package sg.elvinix.counter.edge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CounterRulesTest {
    /**
     * Defaults describe a healthy pipeline: 100 frames seen and analyzed, 50 detections, and one
     * detection matched to a track in the last frame. lastFrameTimestampMs defaults to 0, and the
     * restart tests replace it with a recent stamp.
     */
    private fun stats(
        cameraBound: Boolean = true,
        framesSeen: Long = 100,
        framesAnalyzed: Long = 100,
        detectionsSeen: Long = 50,
        lastFrameTimestampMs: Long = 0,
    ) = PipelineStats(
        cameraBound = cameraBound, aiDetectionEnabled = true, frameWidth = 640, frameHeight = 480,
        framesSeen = framesSeen, framesAnalyzed = framesAnalyzed, detectionsSeen = detectionsSeen,
        activeTracks = 1, stableTracks = 1, lastDetections = 1, lastTrackMatches = 1,
        lastFrameTimestampMs = lastFrameTimestampMs, analysisFps = 10.0, inferenceFps = 3.0,
    )

    @Test
    fun armAndPreviewGates() {
        // The configuration, token, engine and client flags, the commissioning steps and the warmup decide arming;
        // stable runtime and a recovery notice do not.
        val armable = OfficialCountingArmInput(
            officialCountingEnabled = true, aiDetectionEnabled = true, tokenUsable = true,
            commissioningResetDone = true, emptySceneValidated = true, previewTrialValidated = true,
            countingCalibrationValid = true, countingWarmupRemainingSeconds = 0, stableRuntimeMs = 0,
            pipelineRecoveryNoticeActive = true, engineReady = true, apiReady = true,
        )
        assertTrue(OfficialCountingArmPolicy.canArm(armable))
        // Each copy breaks exactly one gate, including 5 seconds of warmup left. The input's
        // toString is the assertion message, so a failure names the case.
        listOf(
            armable.copy(officialCountingEnabled = false), armable.copy(aiDetectionEnabled = false),
            armable.copy(tokenUsable = false), armable.copy(engineReady = false), armable.copy(apiReady = false),
            armable.copy(commissioningResetDone = false), armable.copy(emptySceneValidated = false),
            armable.copy(previewTrialValidated = false), armable.copy(countingCalibrationValid = false),
            armable.copy(countingWarmupRemainingSeconds = 5),
        ).forEach { assertFalse(it.toString(), OfficialCountingArmPolicy.canArm(it)) }

        val preview = PreviewCountingEnableInput(
            officialCountingEnabled = true, countingArmed = false, aiDetectionEnabled = true,
            countingWarmupRemainingSeconds = 0, previewEngineReady = true,
        )
        // With official counting on but not yet armed, preview runs once AI is on, warmup is over
        // and the preview engine is ready.
        assertTrue(PreviewCountingEnablePolicy.enabled(preview))
        // Armed with official counting off still enables preview, so the armed flag blocks preview
        // only while official counting is on.
        assertTrue(PreviewCountingEnablePolicy.enabled(preview.copy(officialCountingEnabled = false, countingArmed = true)))
        listOf(
            preview.copy(countingArmed = true), preview.copy(aiDetectionEnabled = false),
            preview.copy(countingWarmupRemainingSeconds = 1), preview.copy(previewEngineReady = false),
        ).forEach { assertFalse(it.toString(), PreviewCountingEnablePolicy.enabled(it)) }
    }

    @Test
    fun pipelineHealthRestartReasons() {
        val now = 1_000_000L
        // The last frame is 1 s old, the last inference finished 0.5 s ago and the overlay is 500
        // ms stale, all inside every limit tested below.
        val healthy = stats(lastFrameTimestampMs = now - 1_000).copy(lastInferenceCompletedAtMs = now - 500, overlayStaleMs = 500)
        // The last restart defaults to 100 s before now, which is outside the cooldown that the 29
        // s case falls into.
        fun reason(stats: PipelineStats, sinceRestartMs: Long = 100_000) =
            PipelineHealthPolicy.restartReason(stats, nowMs = now, lastPipelineRestartAtMs = now - sinceRestartMs)

        assertNull(reason(healthy))
        // A restart 29 s ago suppresses even an unbound camera, so during the cooldown no reason
        // is returned.
        assertNull("cooldown after a restart", reason(healthy.copy(cameraBound = false), sinceRestartMs = 29_000))
        // Zero frames with a zero timestamp is reported as a startup failure, not as staleness.
        assertEquals("camera produced no frames after startup", reason(healthy.copy(framesSeen = 0, lastFrameTimestampMs = 0)))
        assertEquals("stale camera frames", reason(healthy.copy(cameraBound = false)))
        // A frame 15,001 ms old gives the same stale message as an unbound camera.
        assertEquals("stale camera frames", reason(healthy.copy(lastFrameTimestampMs = now - 15_001)))
        // The busy time of an in-flight inference is put into the message, here 30,001 ms.
        assertEquals("stuck AI inference (30001 ms)", reason(healthy.copy(inferenceInFlight = true, inferenceBusyMs = 30_001)))
        // 31 frames with no completed inference: this is a startup failure at 100 s after a
        // restart but not yet at 50 s.
        val neverInferred = healthy.copy(framesSeen = 31, lastInferenceCompletedAtMs = 0, overlayStaleMs = 0)
        assertEquals("AI inference did not complete after startup", reason(neverInferred))
        assertNull("inference start has 60 s", reason(neverInferred, sinceRestartMs = 50_000))
        assertEquals("stale AI inference overlay (45001 ms)", reason(healthy.copy(overlayStaleMs = 45_001)))
        // With AI off, the inference checks are skipped even when the overlay is 45,001 ms stale.
        assertNull("AI faults need AI on", reason(healthy.copy(aiDetectionEnabled = false, overlayStaleMs = 45_001)))
    }

    @Test
    fun trackingHealthStatuses() {
        val base = stats()
        fun status(stats: PipelineStats) = TrackingHealthPolicy.evaluate(stats)
        assertEquals(TrackingHealth("ok", "Stable tracking"), status(base))
        // AI off gives disabled even though the camera is also unbound, so that check comes before
        // the camera check.
        assertEquals("disabled", status(base.copy(aiDetectionEnabled = false, cameraBound = false)).status)
        // An unbound camera gives camera-off even when error text is set, so the camera check
        // comes before the error check.
        assertEquals("camera-off", status(base.copy(cameraBound = false, error = "No camera")).status)
        assertEquals(TrackingHealth("detector-error", "model missing"), status(base.copy(detectorError = "model missing")))
        assertEquals(TrackingHealth("detector-error", "boom"), status(base.copy(error = "boom")))
        // With 29 analyzed frames the status is still warming. The base value of 100 passes this
        // check.
        assertEquals(TrackingHealth("warming", "Waiting for enough camera frames"), status(base.copy(framesAnalyzed = 29)))
        assertEquals("no-detections", status(base.copy(detectionsSeen = 0)).status)
        // Zero detections and too few detections are separate statuses: 0 gives no-detections, 7
        // gives warming.
        assertEquals(TrackingHealth("warming", "Waiting for enough detections"), status(base.copy(detectionsSeen = 7)))
        assertEquals("no-tracks", status(base.copy(activeTracks = 0)).status)
        // Two detections with no matches and two new tracks read as unstable.
        assertEquals("unstable", status(base.copy(lastDetections = 2, lastTrackMatches = 0, lastNewTracks = 2)).status)
        // The 60% is totalTracksDropped over totalTracksStarted, 6 of 10.
        assertEquals(
            TrackingHealth("choppy", "High recent track drop rate: 60%"),
            status(base.copy(lastDroppedTracks = 2, totalTracksStarted = 10, totalTracksDropped = 6)),
        )
        // The 75% is misses over matches plus misses: 15 of 5 + 15.
        assertEquals(
            TrackingHealth("intermittent", "High recent detector miss rate: 75%"),
            status(base.copy(lastDetections = 3, lastTrackMatches = 0, totalTrackMatches = 5, totalTrackMisses = 15)),
        )
        assertEquals("acquiring", status(base.copy(stableTracks = 0)).status)
        // Everything at zero is idle. activeTracks at 0 alone, with one recent detection left,
        // gives no-tracks instead.
        assertEquals("idle", status(base.copy(activeTracks = 0, stableTracks = 0, lastDetections = 0, lastTrackMatches = 0)).status)
    }
}
