/*
 * Launch screen that starts the local management service when enabled, tries to autostart the
 * counter service, and shows the setup screen with start and stop callbacks. Starting the counter
 * needs a camera source, which is either a configured network stream URL or the built-in camera
 * with permission granted. When the permission is missing, the activity asks for it. The grant
 * callback then resumes either the autostart path, which checks every startup condition again, or
 * a direct start, depending on autoStartPermissionRequest. Blocked or failed starts are recorded
 * through RuntimeStatusStore rather than thrown.
 */
package sg.elvinix.counter.edge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    /** True while the open permission request came from autostart, whose other checks still apply. */
    private var autoStartPermissionRequest = false

    /**
     * Registered at construction because result launchers must be registered before the activity
     * reaches STARTED. The callback reads only the CAMERA grant, so a denied notification
     * permission does not stop the counter.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val cameraGranted = grants[Manifest.permission.CAMERA] == true
            // Even if the camera is denied, a network stream URL still counts as a source through
            // canAccessCameraSource.
            val cameraAvailable = cameraGranted || canAccessCameraSource()
            if (cameraAvailable) {
                // Autostart's checks run again, now with the camera, before the counter starts.
                if (autoStartPermissionRequest) autoStartCounterServiceIfReady() else startCounterService()
            } else {
                RuntimeStatusStore(this).markStartBlocked(
                    "Camera permission is required before the counter can start",
                )
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs separately from the autostart attempt, so the local console comes up even when
        // counting is blocked.
        startLocalManagementService()
        // Runs on every onCreate, so the startup checks repeat whenever the activity is created.
        autoStartCounterServiceIfReady()
        setContent {
            MaterialTheme {
                // Built inside composition without remember, so a new instance is created whenever
                // this content recomposes.
                val settings = DeviceSettings(this@MainActivity)
                SetupScreen(
                    settings = settings,
                    onStart = {
                        when {
                            // Order matters: an existing source starts at once. A device without a
                            // built-in camera can only use a network camera, so asking for the
                            // permission there would not help.
                            canAccessCameraSource() -> startCounterService()
                            !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) -> {
                                RuntimeStatusStore(this@MainActivity).markStartBlocked(
                                    "Set a network camera under Server > Camera source",
                                )
                            }
                            else -> {
                                // Clears the flag so the grant callback starts the service
                                // directly, skipping the commissioning checks that autostart
                                // applies.
                                autoStartPermissionRequest = false
                                permissionLauncher.launch(requiredRuntimePermissions())
                            }
                        }
                    },
                    onStop = {
                        stopCounterService()
                    },
                )
            }
        }
    }

    /**
     * Passes every startup precondition from settings to DeviceStartupPolicy. A blank reason means
     * nothing blocks the start.
     */
    private fun autoStartCounterServiceIfReady() {
        val settings = DeviceSettings(this)
        val calibration = CountingCalibrationPolicy.evaluate(settings.countingLine())
        val blockReason = DeviceStartupPolicy.bootStartBlockReason(
            credentials = settings.credentials(),
            officialCountingEnabled = settings.officialCountingEnabled(),
            aiDetectionEnabled = settings.aiDetectionEnabled(),
            commissioningResetDone = settings.isCommissioningResetDone(),
            emptySceneValidated = settings.isEmptySceneValidated(),
            previewTrialValidated = settings.previewTrialValidation().validated,
            countingCalibrationValid = calibration.valid,
            countingCalibrationMessage = calibration.message,
            cameraPermissionGranted = canAccessCameraSource(),
        )
        if (blockReason.isBlank()) {
            startCounterService()
            return
        }
        // A commissioned device with a built-in camera but no usable source yet asks for the camera permission.
        if (!canAccessCameraSource() && settings.credentials() != null &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        ) {
            // The callback will re-run this method. After a grant the camera check passes, so the
            // method cannot loop back here, and any other failing condition is recorded below.
            autoStartPermissionRequest = true
            permissionLauncher.launch(requiredRuntimePermissions())
            return
        }
        // Reached when the camera is already usable, when credentials are null, or when there is
        // no built-in camera, so the policy's reason is stored as given.
        RuntimeStatusStore(this).markStartBlocked(blockReason)
    }

    /**
     * startForegroundService can throw, for example when a foreground service start is not
     * allowed. The failure becomes a start-blocked message with the exception message, or the
     * class name if there is none.
     */
    private fun startCounterService() {
        runCatching {
            ContextCompat.startForegroundService(this, Intent(this, EdgeCounterService::class.java))
        }.onFailure { error ->
            RuntimeStatusStore(this).markStartBlocked("Counter service start failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * Returns without recording anything when local management is disabled.
     */
    private fun startLocalManagementService() {
        val settings = DeviceSettings(this)
        if (!settings.localManagementEnabled()) {
            return
        }
        runCatching {
            ContextCompat.startForegroundService(this, Intent(this, LocalManagementService::class.java))
        }.onFailure { error ->
            RuntimeStatusStore(this).markStartBlocked("Local console start failed: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    /**
     * The stopped status is recorded right after the stop request, not after the service has
     * finished shutting down.
     */
    private fun stopCounterService() {
        stopService(Intent(this, EdgeCounterService::class.java))
        RuntimeStatusStore(this).markStopped()
    }

    /**
     * A configured RTSP URL counts as a source by itself. Otherwise the device needs the camera
     * feature and a granted CAMERA permission.
     */
    private fun canAccessCameraSource(): Boolean {
        return DeviceSettings(this).rtspUrl() != null ||
            (
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED
                )
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so it is added there. Earlier
     * versions ask for CAMERA alone.
     */
    private fun requiredRuntimePermissions(): Array<String> =
        buildList {
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
}
