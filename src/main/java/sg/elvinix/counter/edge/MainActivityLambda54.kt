package sg.elvinix.counter.edge

import androidx.compose.runtime.Composer

/**
 * Captures the zone recommendation, the preview message list with its current index, and nine
 * callbacks. Nothing here checks previewIndex against the list, so an empty list or an
 * out-of-range index reaches mainContent54 unchanged.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda54(
    val `$status`: RuntimeStatus,
    val `$recommendation`: DetectionZoneRecommendation,
    val `$previewMessages`: List<CountingLine>,
    val `$previewIndex`: Int,
    val `$previewMessage`: Boolean,
    val `$countingLine`: CalibrationDraftState,
    val `$onCalibrate`: () -> Unit,
    val `$onExtend`: () -> Unit,
    val `$onTapUp`: () -> Unit,
    val `$onTapLeft`: () -> Unit,
    val `$onRecenter`: () -> Unit,
    val `$onTapRight`: () -> Unit,
    val `$onTapDown`: () -> Unit,
    val `$onExpand`: () -> Unit,
    val `$onAccept`: () -> Unit,
    val `$$changed`: Int,
    val `$$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only p0 and p1 vary between calls. The list and index keep the values they had at
     * construction.
     */
    override fun invoke(p0: Composer, p1: Int) {
        mainContent54(
          status = `$status`,
          recommendation = `$recommendation`,
          previewMessages = `$previewMessages`,
          previewIndex = `$previewIndex`,
          previewMessage = `$previewMessage`,
          countingLine = `$countingLine`,
          onCalibrate = `$onCalibrate`,
          onExtend = `$onExtend`,
          onTapUp = `$onTapUp`,
          onTapLeft = `$onTapLeft`,
          onRecenter = `$onRecenter`,
          onTapRight = `$onTapRight`,
          onTapDown = `$onTapDown`,
          onExpand = `$onExpand`,
          onAccept = `$onAccept`,
          `$changed` = `$$changed`,
          `$changed1` = `$$changed1`,
          `$composer` = p0,
          `$changed_` = p1,
        )
      }
}
