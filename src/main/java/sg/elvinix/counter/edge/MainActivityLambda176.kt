package sg.elvinix.counter.edge

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument for one mainContent172 call, so the same content can be drawn again later
 * with identical inputs. The fields are read-only and never change after construction.
 */
@Suppress("UNCHECKED_CAST")
class MainActivityLambda176(
    val `$status`: RuntimeStatus,
    val `$report`: CommissioningReport,
    val `$label`: String,
    val `$primaryAction`: FixedCameraPrimaryAction,
    val `$timestamp`: Long,
    val `$guidance`: FieldTrackingGuidance,
    val `$enabled`: Boolean,
    val `$visible`: Boolean,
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
    val `$effectiveModifier`: Modifier,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$$default`: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Only p0 and p1 come from the caller on each invocation. The three captured Int values stay
     * as recorded when the instance was built.
     */
    override operator fun invoke(p0: Composer, p1: Int) {
        mainContent172(
            `$status`,
            `$report`,
            `$label`,
            `$primaryAction`,
            `$timestamp`,
            `$guidance`,
            `$enabled`,
            `$visible`,
            `$onPrimaryAction`,
            `$onSetup`,
            `$onCalibration`,
            `$onLogs`,
            `$onMlTools`,
            `$onColdStart`,
            `$onReRegistration`,
            `$onBackReplay`,
            `$onHandover`,
            `$onWipe`,
            `$effectiveModifier`,
            `$$changed`,
            `$$changed1`,
            `$$default`,
            p0,
            p1,
        )
      }
}
