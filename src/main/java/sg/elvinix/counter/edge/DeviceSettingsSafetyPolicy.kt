/*
 * Official counting stays enabled only when it is requested and the commissioning configuration
 * did not change.
 */
package sg.elvinix.counter.edge

internal object DeviceSettingsSafetyPolicy {
    fun effectiveOfficialCountingEnabled(
        requestedOfficialCountingEnabled: Boolean,
        commissioningConfigurationChanged: Boolean,
    ): Boolean = requestedOfficialCountingEnabled && !commissioningConfigurationChanged
}
