package sg.elvinix.counter.edge

import androidx.compose.runtime.Composer

/**
 * Captures four Float values and five change callbacks for mainContent60. The single captured
 * `$Changed` and p1 are the only Int values passed on.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda60(
    val `$performanceProfile`: AiPerformanceProfile,
    val `$visionTuning`: Float,
    val `$maxResultsPerClass`: Float,
    val `$scoreThreshold`: Float,
    val `$zoomRatio`: Float,
    val `$onMaxResultsChange`: (Int?) -> Unit,
    val `$onScoreChange`: (Int?) -> Unit,
    val `$onZoomChange`: (Int?) -> Unit,
    val `$onCounterVelocityChange`: (Int?) -> Unit,
    val `$onCounterCollisionChange`: () -> Unit,
    val `$Changed`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // p1 goes to `$changed` and the captured value to `$Changed`. The two names differ only by
        // case, so they are easy to swap by mistake.
        mainContent60(
          performanceProfile = `$performanceProfile`,
          visionTuning = `$visionTuning`,
          maxResultsPerClass = `$maxResultsPerClass`,
          scoreThreshold = `$scoreThreshold`,
          zoomRatio = `$zoomRatio`,
          onMaxResultsChange = `$onMaxResultsChange`,
          onScoreChange = `$onScoreChange`,
          onZoomChange = `$onZoomChange`,
          onCounterVelocityChange = `$onCounterVelocityChange`,
          onCounterCollisionChange = `$onCounterCollisionChange`,
          `$Changed` = `$Changed`,
          `$composer` = p0,
          `$changed` = p1,
        )
      }
}
