/*
 * Decides whether the counter may start itself at boot by producing the first reason that blocks
 * it, where an empty string means nothing blocks. shouldStartOnBoot forwards all its arguments
 * unchanged and only tests that reason for blank.
 */
package sg.elvinix.counter.edge

internal object DeviceStartupPolicy {
    /**
     * Checks run in a fixed order and the first failing one wins. For example, with permission
     * granted and credentials holding the token "password", the result is the device-token message
     * even if calibration is also invalid.
     */
    fun bootStartBlockReason(
        credentials: DeviceCredentials?,
        officialCountingEnabled: Boolean,
        aiDetectionEnabled: Boolean,
        commissioningResetDone: Boolean,
        emptySceneValidated: Boolean,
        previewTrialValidated: Boolean,
        countingCalibrationValid: Boolean,
        countingCalibrationMessage: String,
        cameraPermissionGranted: Boolean,
    ): String =
        when {
            !cameraPermissionGranted ->
                "Camera permission is required before boot autostart"

            credentials == null ->
                "Device credentials are required before boot autostart"

            // This branch is reached only after the null branch above, so credentials is
            // smart-cast to non-null here.
            !DeviceTokenPolicy.isUsable(credentials.token) ->
                "Device token is required before boot autostart"

            !aiDetectionEnabled ->
                "AI detection is disabled; boot autostart skipped"

            // The calibration message is embedded as given, so even a blank message yields a
            // non-blank reason and still blocks autostart.
            !countingCalibrationValid ->
                "Counting calibration blocks boot autostart: $countingCalibrationMessage"

            else -> ""
        }

    fun shouldStartOnBoot(
        credentials: DeviceCredentials?,
        officialCountingEnabled: Boolean,
        aiDetectionEnabled: Boolean,
        commissioningResetDone: Boolean,
        emptySceneValidated: Boolean,
        previewTrialValidated: Boolean,
        countingCalibrationValid: Boolean,
        countingCalibrationMessage: String,
        cameraPermissionGranted: Boolean,
    ): Boolean =
        bootStartBlockReason(
            credentials = credentials,
            officialCountingEnabled = officialCountingEnabled,
            aiDetectionEnabled = aiDetectionEnabled,
            commissioningResetDone = commissioningResetDone,
            emptySceneValidated = emptySceneValidated,
            previewTrialValidated = previewTrialValidated,
            countingCalibrationValid = countingCalibrationValid,
            countingCalibrationMessage = countingCalibrationMessage,
            cameraPermissionGranted = cameraPermissionGranted,
        ).isBlank()
}
