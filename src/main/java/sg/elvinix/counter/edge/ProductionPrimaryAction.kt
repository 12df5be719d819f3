/*
 * Lists the primary operator actions of the production flow, each tied to a fixed button label
 * that is returned as its label property.
 */
package sg.elvinix.counter.edge

internal enum class ProductionPrimaryAction(val label: String) {
    Save("Save Settings"),
    StartPreview("Start Preview"),
    ApplyStrictAi("Apply Strict AI"),
    RunEmptyGateQa("Empty Gate QA"),
    ResetWalkTest("Reset Walk Test"),
    RunFinalQa("Run Final QA"),
    ResetCounts("Reset Counts"),
    EnableOfficial("Enable Official"),
    ExportDiagnostics("Export Health");
}
