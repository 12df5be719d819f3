package sg.elvinix.counter.edge

import androidx.compose.runtime.Composer

/**
 * Holds the tuning and calibration inputs and their change callbacks for mainContent24. Each
 * invocation passes the same captured values, so a changed setting shows up only when a new
 * instance is built.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda24(
    val `$enabled`: Boolean,
    val `$performanceProfile`: AiPerformanceProfile,
    val `$visionTuning`: VisionTuning,
    val `$detectionZone`: DetectionZone,
    val `$calibrationState`: CalibrationDraftState,
    val `$maxResultsPerClass`: Float,
    val `$scoreThreshold`: Float,
    val `$zoomRatio`: Float,
    val `$minCounterVelocityPx`: Float,
    val `$maxCounterCollusionCount`: Float,
    val `$maxActorConfidenceGap`: Float,
    val `$previewScale`: (Float, Float) -> Unit,
    val `$previewOffsetX`: (Float, Float) -> Unit,
    val `$previewOffsetY`: (Float, Float) -> Unit,
    val `$minEntityBounds`: (String?) -> Unit,
    val `$minEntitySpeed`: () -> Unit,
    val `$$changed`: Int,
    val `$$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // Arguments are passed by name, so the parameter name, not the field name, decides where
        // each value lands. Reordering mainContent24's parameters is harmless, but renaming one
        // breaks this call.
        mainContent24(
          enabled = `$enabled`,
          performanceProfile = `$performanceProfile`,
          visionTuning = `$visionTuning`,
          detectionZone = `$detectionZone`,
          calibrationState = `$calibrationState`,
          maxResultsPerClass = `$maxResultsPerClass`,
          scoreThreshold = `$scoreThreshold`,
          zoomRatio = `$zoomRatio`,
          minCounterVelocityPx = `$minCounterVelocityPx`,
          maxCounterCollusionCount = `$maxCounterCollusionCount`,
          maxActorConfidenceGap = `$maxActorConfidenceGap`,
          previewScale = `$previewScale`,
          previewOffsetX = `$previewOffsetX`,
          previewOffsetY = `$previewOffsetY`,
          onMaxResultsChange = `$minEntityBounds`,
          onScoreChange = `$minEntitySpeed`,
          `$changed` = `$$changed`,
          `$changed1` = `$$changed1`,
          `$composer` = p0,
          `$changed_` = p1,
        )
      }
}
