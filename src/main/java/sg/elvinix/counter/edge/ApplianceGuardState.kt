/*
 * Readiness levels for the guard banner, from ready to blocked.
 */
package sg.elvinix.counter.edge

enum class ApplianceGuardState { Ready, Preview, Check, Blocked }
