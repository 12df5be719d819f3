/*
 * Robolectric tests of when the console service (LocalManagementService) and the counter service
 * (EdgeCounterService) are started, either by a boot broadcast reaching BootReceiver or by opening
 * MainActivity. Each test sets up device state first: saved credentials, camera permission, the
 * system camera feature and the counting calibration. It then delivers the trigger and checks
 * which services started and the lastError kept by RuntimeStatusStore. startedServices drains the
 * shadow's queue of started services, so each assertion sees only the starts since the previous
 * call. The last test calls DeviceStartupPolicy.bootStartBlockReason directly, to fix the order in
 * which its checks report a failure.
 */
package sg.elvinix.counter.edge

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/** Autostart after boot (BootReceiver from the manifest) and on opening MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AutostartTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * These class names are compared with the components of started-service intents; the console
     * is always expected before the counter.
     */
    private val console = LocalManagementService::class.java.name
    private val counter = EdgeCounterService::class.java.name

    /** The host refusing every service start, as Android does for a disallowed foreground start. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class RefusingContextImpl : ShadowContextImpl() {
        /**
         * Every start throws, so the boot path and the activity path must each catch the refusal
         * and record its message, as aStartTheHostRefusesIsRecordedNotThrown checks.
         */
        @Implementation
        override fun startService(service: Intent): ComponentName = throw IllegalStateException("start refused")
    }

    @Before
    fun builtInCamera() {
        // Each test begins with a built-in camera reported, so a missing permission leads to a
        // prompt; only the end of the permission test turns the feature off.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
    }

    private fun commission() {
        // The token is not one the policy treats as a placeholder, and AI detection is on, so
        // credentials pass every autostart check.
        DeviceSettings(app).save(DeviceCredentials("http://127.0.0.1:9", "gate-1", "gate-1-device-token", "ev-1"), aiDetectionEnabled = true)
    }

    /**
     * generateSequence stops at the first null, so this empties the queue; a later call returns
     * only the starts made after this one.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

    private fun deliver(intent: Intent) {
        app.sendBroadcast(intent)
        // Idling the main looper runs the receiver before the assertions read the started services
        // and the status.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lastError() = RuntimeStatusStore(app).read().lastError

    /**
     * create().start() runs the activity's startup, where it decides whether to ask for the camera
     * and which services to start.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).create().start().get()

    @Test
    fun bootBroadcastStartsConsoleAndCounterOnlyWhenReady() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // The ordinary boot action is matched through the manifest's receiver entry, while the
        // locked-boot action is checked against the registered receiver instances.
        assertTrue(app.packageManager.queryBroadcastReceivers(boot, 0).any { it.activityInfo.name == BootReceiver::class.java.name })
        assertTrue(shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED)).any { it is BootReceiver })

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        deliver(boot)
        assertEquals("Device credentials are required before boot autostart", lastError())
        // Uncommissioned, the boot path starts nothing at all, not even the console, unlike
        // opening the app.
        assertEquals(emptyList<String>(), startedServices())

        commission()
        // Another action, even sent to the receiver by name, is ignored.
        deliver(Intent(app, BootReceiver::class.java).setAction(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(emptyList<String>(), startedServices())
        deliver(boot)
        assertEquals(listOf(console, counter), startedServices())

        // A network camera stands in for the camera permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Camera permission is checked before credentials, so this reason wins even though the
        // device is commissioned.
        deliver(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals("Camera permission is required before boot autostart", lastError())
        assertEquals(emptyList<String>(), startedServices())
        DeviceSettings(app).saveRtspUrl("rtsp://127.0.0.1:8554/gate")
        deliver(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertEquals(listOf(console, counter), startedServices())
    }

    @Test
    fun openingTheAppStartsTheCounterOnlyWhenReady() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        open()
        assertEquals("Device credentials are required before boot autostart", lastError())
        // Opening the app starts the console even when the counter is held back, and it records
        // the same reason the boot path would.
        assertEquals(listOf(console), startedServices())

        commission()
        val settings = DeviceSettings(app)
        // Moving endX to 0.3 shortens the counting line until calibration fails as too short; 0.75
        // later restores a line that passes.
        settings.saveCalibration(settings.countingLine().copy(endX = 0.3f), settings.detectionZone())
        open()
        assertTrue(lastError(), lastError().startsWith("Counting calibration blocks boot autostart: Counting line too short"))
        assertEquals(listOf(console), startedServices())

        settings.saveCalibration(settings.countingLine().copy(endX = 0.75f), settings.detectionZone())
        open()
        assertEquals(listOf(console, counter), startedServices())
    }

    @Test
    fun withoutCameraPermissionTheAppAsksAndTheAnswerDecides() {
        commission()
        val denied = open()
        // The camera feature is present but not granted, so the activity asks for it; until an
        // answer arrives, only the console has started.
        val request = shadowOf(denied).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)
        assertEquals(listOf(console), startedServices())
        // Every requested permission is answered as denied, so the counter stays stopped and a
        // counter-specific reason is recorded.
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Camera permission is required before the counter can start", lastError())
        assertEquals(emptyList<String>(), startedServices())

        fun openAndGrant() {
            val granted = open()
            val again = shadowOf(granted).lastRequestedPermission
            // The grant is applied to the shadow as well as being reported in the result, so the
            // permission state and the answer agree.
            shadowOf(app).grantPermissions(*again.requestedPermissions)
            granted.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, IntArray(again.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        openAndGrant()
        assertEquals(listOf(console, counter), startedServices())

        // Once the camera is granted, autostart's other checks still hold the counter back.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val settings = DeviceSettings(app)
        settings.saveCalibration(settings.countingLine().copy(endX = 0.3f), settings.detectionZone())
        openAndGrant()
        assertTrue(lastError(), lastError().startsWith("Counting calibration blocks boot autostart: Counting line too short"))
        assertEquals(listOf(console), startedServices())

        // Without a built-in camera there is nothing to ask for: the reason is recorded.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // With no camera feature, no prompt is made, and the boot-autostart reason is recorded
        // instead.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false)
        open()
        assertEquals("Camera permission is required before boot autostart", lastError())
        assertEquals(listOf(console), startedServices())
    }

    @Test
    @Config(shadows = [RefusingContextImpl::class])
    fun aStartTheHostRefusesIsRecordedNotThrown() {
        commission()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The boot and activity paths record the same refusal under different prefixes.
        assertEquals("Boot autostart failed: start refused", lastError())
        open()
        assertEquals("Counter service start failed: start refused", lastError())
    }

    @Test
    fun policyReportsTheFirstFailingCheckInItsOrder() {
        // The defaults make every check pass, so each call turns on only the failures it names.
        fun reason(
            credentials: DeviceCredentials? = DeviceCredentials("http://127.0.0.1:9", "gate-1", "gate-1-device-token", "ev-1"),
            aiDetectionEnabled: Boolean = true,
            calibrationValid: Boolean = true,
            camera: Boolean = true,
        ) = DeviceStartupPolicy.bootStartBlockReason(
            credentials = credentials,
            officialCountingEnabled = false,
            aiDetectionEnabled = aiDetectionEnabled,
            commissioningResetDone = false,
            emptySceneValidated = false,
            previewTrialValidated = false,
            countingCalibrationValid = calibrationValid,
            countingCalibrationMessage = "Counting line too short: 0.05",
            cameraPermissionGranted = camera,
        )
        // The token is a placeholder padded with spaces; it is still rejected, as are "password"
        // and a blank token.
        val placeholder = DeviceCredentials("http://127.0.0.1:9", "gate-1", " Change-Me-Event-Key ", "ev-1")

        // Traced order: camera, then credentials, then token, then AI detection, then calibration.
        // For example, with AI off and calibration invalid, the AI reason wins. When all checks
        // pass, the result is an empty string.
        assertEquals("Camera permission is required before boot autostart", reason(null, false, false, camera = false))
        assertEquals("Device credentials are required before boot autostart", reason(null, false, false))
        assertEquals("Device token is required before boot autostart", reason(placeholder, false, false))
        assertEquals("Device token is required before boot autostart", reason(placeholder.copy(token = "password")))
        assertEquals("Device token is required before boot autostart", reason(placeholder.copy(token = "  ")))
        assertEquals("AI detection is disabled; boot autostart skipped", reason(aiDetectionEnabled = false, calibrationValid = false))
        assertEquals("Counting calibration blocks boot autostart: Counting line too short: 0.05", reason(calibrationValid = false))
        assertEquals("", reason())
    }
}
