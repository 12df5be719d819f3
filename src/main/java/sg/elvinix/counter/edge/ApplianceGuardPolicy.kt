/*
 * Maps runtime status and token availability to one readiness banner, checking conditions in a
 * fixed order where the first match wins.
 */
package sg.elvinix.counter.edge

object ApplianceGuardPolicy {
    fun evaluate(status: RuntimeStatus, tokenUsable: Boolean): ApplianceGuard {
        if (status.officialCountingEnabled && status.countingArmed) {
            return ApplianceGuard("Appliance live", "Screen stays awake while SOZO Counter is open.", ApplianceGuardState.Ready)
        }
        // Reached only when counting is not both enabled and armed; a stopped service outranks
        // power and token problems.
        if (!status.serviceRunning) {
            return ApplianceGuard("Setup screen awake", "Start Preview before mounting; official uploads are off.", ApplianceGuardState.Preview)
        }
        val power = ProductionPowerPolicy.evaluate(status)
        if (!power.ok) {
            // A failed power check reads as Check while charging and as Blocked otherwise, with
            // the power policy's action text as detail.
            return ApplianceGuard("Appliance check", power.action, if (status.charging) ApplianceGuardState.Check else ApplianceGuardState.Blocked)
        }
        if (!tokenUsable) {
            return ApplianceGuard("Live allowed", "Go Live is available now; add a SOZO token for server upload.", ApplianceGuardState.Check)
        }
        return ApplianceGuard("Appliance ready", "Power locks are held; QA is recommended before unattended counting.", ApplianceGuardState.Ready)
    }
}
