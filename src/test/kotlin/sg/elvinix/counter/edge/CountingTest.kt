package sg.elvinix.counter.edge

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountingTest {
    private val defaultLine = DeviceSettings(ApplicationProvider.getApplicationContext()).countingLine()

    /** Feeds one track walking through the given y positions (x 0.5), one frame each, its trail growing. */
    private fun CountingEngine.walk(id: String, ys: List<Float>, firstAge: Int = 3): List<CountEvent> {
        val trail = mutableListOf<TrackPoint>()
        return ys.flatMapIndexed { i, y ->
            trail += TrackPoint(0.5f, y)
            processTracks(listOf(Track(id, 0.5f, y, 0.9f, firstAge + i, trail = trail.toList())))
        }
    }

    @Test
    fun defaultLineCountsDownAsInAndUpAsOutOncePerTrack() {
        val engine = CountingEngine("gate-7", "model-v1").apply { replaceLines(listOf(defaultLine)) }

        val down = engine.walk("t1", listOf(0.30f, 0.40f, 0.46f, 0.56f, 0.62f, 0.70f))
        assertEquals(listOf(Direction.IN to "t1"), down.map { it.direction to it.trackId })
        // The same track turning back across the line is not counted again.
        assertEquals(emptyList<CountEvent>(), engine.walk("t1", listOf(0.60f, 0.50f, 0.44f, 0.30f), firstAge = 9))
        val up = engine.walk("t2", listOf(0.70f, 0.60f, 0.54f, 0.44f, 0.38f, 0.30f))
        assertEquals(listOf(Direction.OUT to "t2"), up.map { it.direction to it.trackId })

        assertEquals(CountTotals("main-entry", "main-entry", 0, 1, 1), engine.totals().single())
        val stats = engine.decisionStats()
        assertEquals(listOf(2L, 8L, "OUT", "t2"), listOf(stats.eventsEmitted, stats.rejectedDuplicateTrackLine, stats.lastAcceptedDirection, stats.lastAcceptedTrackId))
    }

    @Test
    fun engineRejectsATrackThatNeverCrossesAndOneTooYoung() {
        val engine = CountingEngine("gate-7", "model-v1").apply { replaceLines(listOf(defaultLine)) }
        // Walks up to the line and back without reaching the far side.
        assertEquals(emptyList<CountEvent>(), engine.walk("near", listOf(0.20f, 0.35f, 0.48f, 0.35f)))
        assertEquals(listOf(3L, "track has not been seen on both sides of line"), engine.decisionStats().run { listOf(rejectedUnconfirmedSides, lastDecision) })
        // Crosses in its first two frames and is gone before it is old enough to count.
        assertEquals(emptyList<CountEvent>(), engine.walk("blip", listOf(0.40f, 0.60f), firstAge = 1))
        engine.processTracks(emptyList())
        assertEquals(emptyList<CountEvent>(), engine.walk("blip", listOf(0.65f), firstAge = 3))
        assertEquals(listOf(1L, 0L), engine.decisionStats().run { listOf(rejectedYoungTrack, eventsEmitted) })
        assertEquals(CountTotals("main-entry", "main-entry", 0, 0, 0), engine.totals().single())
    }

    @Test
    fun lineSelfTestPassesTheDefaultLineAndExplainsFailingOnes() {
        assertEquals(
            CountingLineSelfTestResult(true, 1, 1, "Line self-test passed: synthetic IN and OUT counted", "track already counted for this line", "track already counted for this line"),
            CountingLineSelfTest.run(defaultLine),
        )
        val short = CountingLineSelfTest.run(defaultLine.copy(startX = 0.45f, endX = 0.55f))
        assertEquals(false to "Counting line too short: 0.10", short.passed to short.message)
        // Usable calibration, but the IN direction is so oblique that the synthetic walk never gets far enough from the line.
        val oblique = CountingLineSelfTest.run(defaultLine.copy(inDirectionX = 1f, inDirectionY = 0.27f))
        assertFalse(oblique.passed)
        assertEquals(
            listOf("Line self-test failed: direction must cross the line more directly", "track has not been seen on both sides of line"),
            listOf(oblique.message, oblique.inLastDecision),
        )
    }
}
