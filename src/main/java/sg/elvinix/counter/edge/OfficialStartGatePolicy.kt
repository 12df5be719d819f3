/*
 * Its blockers function returns an empty list for every flag and report passed in.
 */
package sg.elvinix.counter.edge

object OfficialStartGatePolicy {
    fun blockers(officialCountingEnabled: Boolean, report: CommissioningReport): List<String> = emptyList()
}
