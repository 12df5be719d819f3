package sg.elvinix.counter.edge

import androidx.compose.runtime.Composer

/**
 * Captures readiness, report and status with thirteen action callbacks, so mainContent25 can be
 * called again with exactly the same inputs. The callbacks are passed as references and none is
 * called here.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda25(
    val `$readiness`: ProductionReadinessResult,
    val `$report`: CommissioningReport,
    val `$status`: RuntimeStatus,
    val `$title`: String,
    val `$isVisible`: Boolean,
    val `$subtitle`: String,
    val `$validation`: EmptySceneValidation,
    val `$secondaryActionLabel`: CountingLine,
    val `$primaryActionLabel`: String,
    val `$onPrimaryAction`: () -> Unit,
    val `$onSetup`: () -> Unit,
    val `$onCalibration`: () -> Unit,
    val `$onLogs`: () -> Unit,
    val `$onMlTools`: () -> Unit,
    val `$onColdStart`: () -> Unit,
    val `$onReRegistration`: () -> Unit,
    val `$onBackReplay`: () -> Unit,
    val `$onHandover`: () -> Unit,
    val `$onWipe`: () -> Unit,
    val `$onExport`: () -> Unit,
    val `$onImport`: () -> Unit,
    val `$onEnrollmentExport`: () -> Unit,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // Some fields go to parameters with other names, such as `$isVisible` to showHints and
        // `$onExport` to onExportLearnedGroups. Read the named argument, not the field, to see
        // which parameter a value fills.
        mainContent25(
          readiness = `$readiness`,
          report = `$report`,
          status = `$status`,
          title = `$title`,
          showHints = `$isVisible`,
          subtitle = `$subtitle`,
          validation = `$validation`,
          secondaryActionLabel = `$secondaryActionLabel`,
          primaryActionLabel = `$primaryActionLabel`,
          onPrimaryAction = `$onPrimaryAction`,
          onSetup = `$onSetup`,
          onCalibration = `$onCalibration`,
          onLogs = `$onLogs`,
          onMlTools = `$onMlTools`,
          onColdStart = `$onColdStart`,
          onReRegistration = `$onReRegistration`,
          onBackReplay = `$onBackReplay`,
          onHandover = `$onHandover`,
          onWipe = `$onWipe`,
          onExportLearnedGroups = `$onExport`,
          onImportLearnedGroups = `$onImport`,
          onExportEnrollmentPacket = `$onEnrollmentExport`,
          `$changed` = `$$changed`,
          `$changed1` = `$$changed1`,
          `$changed2` = `$$default`,
          `$composer` = p0,
          `$changed_` = p1,
        )
      }
}
