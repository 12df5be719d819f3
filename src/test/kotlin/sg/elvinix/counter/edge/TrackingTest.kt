package sg.elvinix.counter.edge

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private fun person(x: Float, y: Float = 0.5f, confidence: Float = 0.9f) =
        DetectionBox(x - 0.1f, y - 0.15f, x + 0.1f, y + 0.15f, confidence, "person")

    @Test
    fun trackerMatchesProjectsMissesDropsAndSuppressesDuplicateStarts() {
        val tracker = CentroidTracker()
        // A person walking right, seen every 300 ms: one track, one trail point per frame.
        listOf(0.2f, 0.3f, 0.4f, 0.5f).forEachIndexed { i, x -> tracker.update(listOf(person(x)), 1_000L + i * 300L) }
        val walking = tracker.snapshot(1_900L).single()
        assertEquals(listOf("trk-1", 4, 0), listOf(walking.id, walking.ageFrames, walking.missedFrames))
        assertEquals(4, walking.trail.size)
        assertEquals(0.26f, walking.trail[1].x, 1e-6f) // smoothed: 60% of the way to the new detection
        assertEquals(1, tracker.stats().stableTracks)

        // A missed frame: the track coasts on, projected ahead along its velocity.
        val coasting = tracker.update(emptyList(), 2_200L).single()
        assertEquals("1 missed, 300 ms", "${coasting.missedFrames} missed, ${coasting.projectionAgeMs} ms")
        assertTrue(coasting.centerX > walking.centerX + 0.02f)
        assertEquals(1, tracker.stats().projectedTracks)

        // After maxMisses (8) it is dropped on the ninth miss.
        (2..8).forEach { assertEquals(it, tracker.update(emptyList(), 2_200L + (it - 1) * 300L).single().missedFrames) }
        assertEquals(emptyList<Track>(), tracker.update(emptyList(), 4_900L))
        assertEquals(listOf(1L, 9L, 1L), tracker.stats().run { listOf(totalTracksStarted, totalTrackMisses, totalTracksDropped) })

        // A fast track whose projection overshoots the association gate: the detection where its box still
        // is starts no second ID while the track is only just missing.
        val fast = CentroidTracker()
        listOf(0.05f, 0.15f, 0.25f, 0.35f).forEachIndexed { i, x -> fast.update(listOf(person(x)), i * 40L) }
        val afterPause = fast.update(listOf(person(0.35f)), 820L)
        assertEquals(listOf("trk-1" to 1), afterPause.map { it.id to it.missedFrames })
        assertEquals(1L, fast.stats().totalDuplicateStartsSuppressed)
        // A low-confidence detection never starts a track.
        assertEquals(emptyList<Track>(), CentroidTracker().update(listOf(person(0.5f, confidence = 0.2f)), 0L))
    }

    @Test
    fun pipelineStatsCarryTuningDetectorStateAndHealthVerdict() {
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        var enabled = false
        val pipeline = CameraVisionPipeline(
            ApplicationProvider.getApplicationContext(),
            owner,
            detectionEnabled = { enabled },
            aiProfile = { AiPerformanceProfile.ACCURATE },
            visionTuning = { VisionTuning(detectionScoreThreshold = 0.9f, maxTrackMisses = 5) },
        )
        DetectorRuntimeState.markError("yolo11n-onnx-accurate", IllegalStateException("model missing"))

        assertEquals(TrackingHealthPolicy.STATUS_DISABLED, pipeline.stats().trackingHealthStatus)
        enabled = true
        val stats = pipeline.stats()
        assertEquals(
            listOf(true, false, "accurate", 0.70f, 5, "yolo11n-onnx-accurate", "model missing", "model missing", 0),
            stats.run { listOf(aiDetectionEnabled, cameraBound, aiProfile, detectionScoreThreshold, maxTrackMisses, detectorName, detectorError, error, activeTracks) },
        )
        // Not started, so no camera is bound: that verdict outranks the detector error.
        assertEquals(TrackingHealth(TrackingHealthPolicy.STATUS_CAMERA_OFF, "Camera is not bound"), stats.run { TrackingHealth(trackingHealthStatus, trackingHealthMessage) })
    }
}
