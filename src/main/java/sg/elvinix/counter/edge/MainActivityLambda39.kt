package sg.elvinix.counter.edge

import androidx.compose.runtime.Composer

/**
 * Captures readiness, status and validation without report, title or primary action, plus twelve
 * callbacks passed through untouched to mainContent39.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda39(
    val `$readiness`: ProductionReadinessResult,
    val `$status`: RuntimeStatus,
    val `$validation`: EmptySceneValidation,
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
) : Function2<Composer, Int, Unit> {
    /**
     * Everything except p0 and p1 is fixed when the instance is built. A new status or validation
     * needs a new instance.
     */
    override fun invoke(p0: Composer, p1: Int) {
        mainContent39(
          readiness = `$readiness`,
          status = `$status`,
          validation = `$validation`,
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
          `$composer` = p0,
          `$changed_` = p1,
        )
      }
}
