/*
 * Operator screen pages, each paired with the label it displays.
 */
package sg.elvinix.counter.edge

internal enum class OperatorPage(val label: String) {
    Dashboard("Dashboard"),
    Tracking("Tracking"),
    Calibrate("Calibrate"),
    Server("Server"),
    Advanced("Advanced"),
}
