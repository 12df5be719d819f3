package sg.elvinix.counter.edge

import androidx.compose.runtime.Composer

/**
 * Captures status, the screen and banner text, and seven callbacks for mainContent51. Two of the
 * banner values are Int rather than String and are forwarded as they are.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda51(
    val `$status`: RuntimeStatus,
    val `$title`: String,
    val `$subtitle`: String,
    val `$validationTitle`: String,
    val `$bannerLabel`: Int,
    val `$validationFact`: String,
    val `$countingTitle`: Int,
    val `$onSetup`: () -> Unit,
    val `$onCalibration`: () -> Unit,
    val `$onLogs`: () -> Unit,
    val `$onMlTools`: () -> Unit,
    val `$onColdStart`: () -> Unit,
    val `$onReRegistration`: () -> Unit,
    val `$onBackReplay`: () -> Unit,
    val `$$changed`: Int,
    val `$$changed1`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // The banner fields map to bannerTitle, bannerSubtitle and bannerDetail by name. The named
        // argument, not the field name, decides which parameter each value fills.
        mainContent51(
          status = `$status`,
          title = `$title`,
          subtitle = `$subtitle`,
          validationTitle = `$validationTitle`,
          bannerTitle = `$bannerLabel`,
          bannerSubtitle = `$validationFact`,
          bannerDetail = `$countingTitle`,
          onSetup = `$onSetup`,
          onCalibration = `$onCalibration`,
          onLogs = `$onLogs`,
          onMlTools = `$onMlTools`,
          onColdStart = `$onColdStart`,
          onReRegistration = `$onReRegistration`,
          onBackReplay = `$onBackReplay`,
          `$changed` = `$$changed`,
          `$changed1` = `$$changed1`,
          `$composer` = p0,
          `$changed_` = p1,
        )
      }
}
