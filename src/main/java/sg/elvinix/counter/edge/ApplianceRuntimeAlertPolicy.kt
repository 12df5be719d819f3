/*
 * Picks at most one alert for a running service, testing thermal, power-saver, external-power,
 * lock and inference-speed conditions in priority order so the most severe matching problem is
 * reported. Only the hottest case uses error severity; every other alert is a warning.
 */
package sg.elvinix.counter.edge

object ApplianceRuntimeAlertPolicy {
    /**
     * Temperatures are in Celsius; 42 up to just under 45 counts as warm, and 45 or more counts as
     * too hot.
     */
    private const val WARM_BATTERY_TEMP_C = 42.0
    private const val MAX_SAFE_BATTERY_TEMP_C = 45.0
    /**
     * Slow-inference alerts wait for 30 analyzed frames, so a short run does not trigger them.
     */
    private const val MIN_ANALYZED_FRAMES = 30L
    private const val MIN_INFERENCE_FPS = 1.0

    fun evaluate(
        pipelineStats: PipelineStats,
        health: DeviceHealthSnapshot,
        serviceRunning: Boolean,
    ): ApplianceRuntimeAlert? {
        // A stopped service yields no alert, even if the phone is hot.
        if (!serviceRunning) return null
        return when {
            health.batteryTemperatureC >= MAX_SAFE_BATTERY_TEMP_C -> ApplianceRuntimeAlert(
                key = "thermal-hot",
                severity = "error",
                message = "Phone temperature too high",
                detail = "Stop preview and improve ventilation before unattended operation",
            )
            // A reading of 43.5 skips the hot branch and lands here, while 45.0 would have matched
            // above.
            health.batteryTemperatureC >= WARM_BATTERY_TEMP_C -> ApplianceRuntimeAlert(
                key = "thermal-warm",
                severity = "warn",
                message = "Phone temperature warm",
                detail = "Monitor temperature during commissioning and avoid enclosed or sunlit mounts",
            )
            health.powerSaveMode -> ApplianceRuntimeAlert(
                key = "power-saver",
                severity = "warn",
                message = "Android power saver is enabled",
                detail = "Disable power saver for reliable camera, AI inference, and sync",
            )
            !health.charging -> ApplianceRuntimeAlert(
                key = "external-power",
                severity = "warn",
                message = "Phone is not on external power",
                detail = "Connect permanent USB power before unattended operation",
            )
            !health.wakeLockHeld || !health.wifiLockHeld -> ApplianceRuntimeAlert(
                key = "power-locks",
                severity = "warn",
                message = "Appliance power locks are not fully held",
                detail = "Restart preview; if this repeats, check Android battery restrictions",
            )
            // All four must hold: AI on, camera bound, 120 frames and 0.8 fps gives
            // slow-inference, while 20 frames gives no alert.
            pipelineStats.aiDetectionEnabled &&
                pipelineStats.cameraBound &&
                pipelineStats.framesAnalyzed >= MIN_ANALYZED_FRAMES &&
                pipelineStats.inferenceFps < MIN_INFERENCE_FPS -> ApplianceRuntimeAlert(
                key = "slow-inference",
                severity = "warn",
                message = "AI inference is slower than production target",
                detail = "Use Fast AI or improve thermal conditions before go-live",
            )
            else -> null
        }
    }
}
