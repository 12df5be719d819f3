/*
 * Starts EdgeCounterService after a normal or locked (direct) boot, but only when the startup
 * policy returns no block reason; otherwise it records that reason in the runtime status store.
 * LocalManagementService is started first when enabled. A failed start of EdgeCounterService is
 * recorded as a block reason and is not thrown.
 */
package sg.elvinix.counter.edge

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return
        val settings = DeviceSettings(context)
        val calibration = CountingCalibrationPolicy.evaluate(settings.countingLine())
        // An RTSP URL counts as a camera source, so the camera permission matters only when no
        // stream is configured.
        val cameraAvailable = settings.rtspUrl() != null ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val blockReason = DeviceStartupPolicy.bootStartBlockReason(
            credentials = settings.credentials(),
            officialCountingEnabled = settings.officialCountingEnabled(),
            aiDetectionEnabled = settings.aiDetectionEnabled(),
            commissioningResetDone = settings.isCommissioningResetDone(),
            emptySceneValidated = settings.isEmptySceneValidated(),
            previewTrialValidated = settings.previewTrialValidation().validated,
            countingCalibrationValid = calibration.valid,
            countingCalibrationMessage = calibration.message,
            cameraPermissionGranted = cameraAvailable,
        )
        // Any non-blank reason stops the boot start, and a blank reason lets it go ahead.
        if (blockReason.isNotBlank()) {
            RuntimeStatusStore(context).markStartBlocked(blockReason)
            return
        }
        if (settings.localManagementEnabled()) {
            // A failure here is ignored and does not prevent the counter service start.
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, LocalManagementService::class.java))
            }
        }
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, EdgeCounterService::class.java))
        }.onFailure { error ->
            RuntimeStatusStore(context).markStartBlocked("Boot autostart failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }
}
