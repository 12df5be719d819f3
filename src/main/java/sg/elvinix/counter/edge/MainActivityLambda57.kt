package sg.elvinix.counter.edge

import androidx.compose.runtime.Composer

/**
 * Captures the full readiness screen with a paged preview list. previewIndex, onPrevious and
 * onNext travel together, but nothing here bounds the index to the list's size, including when the
 * list is empty.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda57(
    val `$readiness`: ProductionReadinessResult,
    val `$report`: CommissioningReport,
    val `$previewMessages`: List<CountingLine>,
    val `$previewIndex`: Int,
    val `$status`: RuntimeStatus,
    val `$title`: String,
    val `$subtitle`: String,
    val `$validationTitle`: String,
    val `$bannerLabel`: String,
    val `$isVisible`: Boolean,
    val `$enabled`: Boolean,
    val `$validation`: EmptySceneValidation,
    val `$onRefresh`: () -> Unit,
    val `$onSetup`: () -> Unit,
    val `$onCalibration`: () -> Unit,
    val `$onLogs`: () -> Unit,
    val `$onMlTools`: () -> Unit,
    val `$onExpand`: () -> Unit,
    val `$onPrevious`: () -> Unit,
    val `$onNext`: () -> Unit,
    val `$onColdStart`: () -> Unit,
    val `$onBackReplay`: () -> Unit,
    val `$onHandover`: () -> Unit,
    val `$onWipe`: () -> Unit,
    val `$onExport`: () -> Unit,
    val `$showHints`: Boolean,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // Several fields feed parameters with other names, such as `$bannerLabel` to bannerTitle
        // and `$isVisible` to bannerSubtitle. The named argument decides where each value goes, so
        // judging by the field name alone gives the wrong parameter.
        mainContent57(
          readiness = `$readiness`,
          report = `$report`,
          previewMessages = `$previewMessages`,
          previewIndex = `$previewIndex`,
          status = `$status`,
          title = `$title`,
          subtitle = `$subtitle`,
          validationTitle = `$validationTitle`,
          bannerTitle = `$bannerLabel`,
          bannerSubtitle = `$isVisible`,
          bannerDetail = `$enabled`,
          validation = `$validation`,
          onRefresh = `$onRefresh`,
          onSetup = `$onSetup`,
          onCalibration = `$onCalibration`,
          onLogs = `$onLogs`,
          onMlTools = `$onMlTools`,
          onExpand = `$onExpand`,
          onPrevious = `$onPrevious`,
          onNext = `$onNext`,
          onColdStart = `$onColdStart`,
          onBackReplay = `$onBackReplay`,
          onHandover = `$onHandover`,
          onWipe = `$onWipe`,
          onExportLearnedGroups = `$onExport`,
          showHints = `$showHints`,
          `$changed` = `$$changed`,
          `$changed1` = `$$changed1`,
          `$changed2` = `$$default`,
          `$composer` = p0,
          `$changed_` = p1,
        )
      }
}
