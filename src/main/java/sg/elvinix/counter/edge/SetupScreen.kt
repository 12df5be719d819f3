/*
 * Builds the operator setup screen: a tab row of pages over state that is reread from
 * DeviceSettings and RuntimeStatusStore once a second while the screen is started. It keeps the
 * saved settings snapshot, the runtime status, an editable operator draft and the shared
 * calibration draft. Refresh replaces a draft only while it still equals the saved values, so
 * edits survive the polling. Each action runs through act, which launches a coroutine, does its
 * storage work on Dispatchers.IO and then refreshes, so the screen always shows what was stored.
 * Dashboard, Server and Advanced are drawn here, Tracking and Calibrate go to LivePage, and two
 * dialogs cover final QA and count reset.
 */
package sg.elvinix.counter.edge

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings the screen reads on every refresh pass.
 */
internal data class SetupSnapshot(
    val creds: DeviceCredentials?,
    val rtsp: String?,
    val interval: Int,
    val aiOn: Boolean,
    val officialOn: Boolean,
    val profile: AiPerformanceProfile,
    val tuning: VisionTuning,
    val line: CountingLine,
    val zone: DetectionZone,
    val empty: EmptySceneValidation,
    val resetDone: Boolean,
    val localEnabled: Boolean,
    val localPort: Int,
    val localToken: String,
    val maskedLocalToken: String,
)

/**
 * The screen's actions, shared by every page.
 */
internal class SetupActions(
    val start: () -> Unit,
    val stop: () -> Unit,
    val applyStrictAi: () -> Unit,
    val applySensitiveAi: () -> Unit,
    val applyFastAi: () -> Unit,
    val runQa: () -> Unit,
    val resetWalkTest: () -> Unit,
    val showFinalQa: () -> Unit,
    val enableOfficial: () -> Unit,
    val saveCalibration: (CountingLine, DetectionZone) -> Unit,
)

/**
 * The Server and Advanced pages' editable copy of the settings. The interval is kept as typed.
 */
private data class OperatorDraft(
    val serverUrl: String,
    val deviceId: String,
    val token: String,
    val eventId: String,
    val rtsp: String,
    val interval: String,
    val ai: Boolean,
    val official: Boolean,
    val profile: AiPerformanceProfile,
    val tuning: VisionTuning,
)

/**
 * Missing credentials become blank fields and the interval becomes text, so comparing a draft with
 * s.draft() tells whether the operator has edited anything.
 */
private fun SetupSnapshot.draft() = OperatorDraft(
    creds?.serverUrl.orEmpty(), creds?.deviceId.orEmpty(), creds?.token.orEmpty(), creds?.eventId.orEmpty(),
    rtsp.orEmpty(), interval.toString(), aiOn, officialOn, profile, tuning,
)

/**
 * Reads every setting in one pass; refresh and save call it on Dispatchers.IO, and the first
 * composition calls it once for the initial state.
 */
private fun DeviceSettings.snapshot() = SetupSnapshot(
    creds = credentials(),
    rtsp = rtspUrl(),
    interval = serverUpdateIntervalSeconds(),
    aiOn = aiDetectionEnabled(),
    officialOn = officialCountingEnabled(),
    profile = aiProfile(),
    tuning = visionTuning(),
    line = countingLine(),
    zone = detectionZone(),
    empty = emptySceneValidation(),
    resetDone = isCommissioningResetDone(),
    localEnabled = localManagementEnabled(),
    localPort = localManagementPort(),
    localToken = localManagementToken(),
    maskedLocalToken = maskedLocalManagementToken(),
)

/**
 * A credential, the AI switch, the profile, the tuning or the camera source are part of the
 * configuration signature (or cleared by saveRtspUrl), so changing one needs the QA steps again.
 */
private fun OperatorDraft.state(saved: OperatorDraft): OperatorConfigurationDraftState {
    // An edit to anything but the interval or official switch requires a retest: changing only the
    // interval from 10 to 30 gives requiresRetest false and a blank detail, which Info then skips.
    if (this == saved) return OperatorConfigurationDraftState.Clean
    val retest = copy(interval = saved.interval, official = saved.official) != saved
    return OperatorConfigurationDraftState(
        hasUnsavedChanges = true,
        requiresRetest = retest,
        title = "Unsaved settings",
        detail = if (retest) "Saving clears Empty Gate QA, walk test and count reset" else "",
    )
}

@Composable
internal fun SetupScreen(settings: DeviceSettings, onStart: () -> Unit, onStop: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Only the selected page survives configuration changes; the drafts and status are rebuilt
    // from settings on the next refresh.
    var page by rememberSaveable { mutableStateOf(OperatorPage.Dashboard) }
    var st by remember { mutableStateOf(RuntimeStatus()) }
    var s by remember { mutableStateOf(settings.snapshot()) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var d by remember { mutableStateOf(s.draft()) }
    // One calibration draft lives for the whole screen, so switching between Tracking and
    // Calibrate keeps unsaved handle moves.
    val cal = remember { CalibrationDraft(s.line, s.zone) }
    var qaMessage by remember { mutableStateOf("") }
    var lastExportPath by remember { mutableStateOf("") }
    var exporting by remember { mutableStateOf(false) }
    var showFinalQa by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }

    // ApplianceGuardPolicy promises the screen stays awake while the setup screen is open.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Drafts with no changes follow the settings, which the service and the console may change.
    suspend fun refresh() {
        // Both reads happen off the main thread; the state writes below run back on the
        // composition's dispatcher.
        val (ns, nst) = withContext(Dispatchers.IO) { settings.snapshot() to RuntimeStatusStore(ctx).read() }
        // Comparisons use the previous snapshot, before s is replaced, so a draft is overwritten
        // only if it held no edits against what was on screen.
        if (d == s.draft()) d = ns.draft()
        if (!cal.hasChanges(s)) {
            cal.line = ns.line
            cal.zone = ns.zone
        }
        s = ns
        st = nst
        now = System.currentTimeMillis()
    }

    // The service publishes every second.
    LaunchedEffect(lifecycle) {
        // The loop runs only while the lifecycle is at least STARTED and is cancelled and
        // restarted as the screen leaves and returns.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                refresh()
                delay(1000)
            }
        }
    }

    // Every action ends with a refresh, so snapshot, status and drafts reflect the storage changes
    // the block just made.
    fun act(block: suspend () -> Unit) {
        scope.launch {
            block()
            refresh()
        }
    }

    fun applyAi(profile: AiPerformanceProfile, tuning: VisionTuning) = act {
        // The saved credentials are kept and only the AI profile and tuning change; an edited
        // draft is patched with the new values, while an unedited one is replaced by the refresh.
        withContext(Dispatchers.IO) { settings.save(settings.credentials()!!, aiProfile = profile, visionTuning = tuning) }
        if (d != s.draft()) d = d.copy(profile = profile, tuning = tuning.normalized())
    }

    // The "OK - " / "CHECK - " form is what LiveEmptyGateQaResultPolicy reads.
    fun runQa() = act {
        // The QA reads the stored status and the current overlay directly rather than the screen's
        // state, and marks the empty scene validated only on a pass; the result reads like "CHECK
        // - message; recommendation".
        qaMessage = withContext(Dispatchers.IO) {
            val status = RuntimeStatusStore(ctx).read()
            val qa = EmptySceneQaPolicy.evaluate(status, settings.countingLine(), DetectionState.state.value)
            if (qa.passed) settings.markEmptySceneValidated(status)
            (if (qa.passed) "OK - " else "CHECK - ") + qa.message +
                (if (qa.recommendation.isNotBlank()) "; " + qa.recommendation else "")
        }
    }

    fun saveCal(line: CountingLine, zone: DetectionZone) = act {
        withContext(Dispatchers.IO) { settings.saveCalibration(line, zone) }
        // The draft is reloaded from settings after the save, so it equals what was stored and
        // hasChanges turns false.
        cal.line = settings.countingLine()
        cal.zone = settings.detectionZone()
    }

    fun save() = act {
        val draft = d
        // Credential fields are trimmed before saving, so stray spaces typed on the Server page
        // are not stored.
        val c = DeviceCredentials(draft.serverUrl.trim(), draft.deviceId.trim(), draft.token.trim(), draft.eventId.trim())
        val old = s.creds
        withContext(Dispatchers.IO) {
            settings.save(c, draft.ai, draft.official, draft.profile, draft.tuning)
            // A blank or unparsable interval falls back to the saved interval, so an emptied field
            // saves the old value.
            settings.saveServerUpdateIntervalSeconds(draft.interval.toIntOrNull() ?: s.interval)
            // After save(), so a source change still forces official counting off.
            settings.saveRtspUrl(draft.rtsp.trim().ifBlank { null })
        }
        // The service reads the credentials only when it is created.
        if (st.serviceRunning && c != old) {
            onStop()
            onStart()
        }
        // The draft is rebuilt from freshly stored settings, so it matches the snapshot the
        // following refresh loads and the page reads as clean.
        d = withContext(Dispatchers.IO) { settings.snapshot() }.draft()
    }

    val actions = SetupActions(
        start = { act { onStart() } },
        stop = { act { onStop() } },
        applyStrictAi = { applyAi(StrictAiProfilePolicy.targetProfile(settings.aiProfile()), VisionTuning.strictPreset()) },
        applySensitiveAi = { applyAi(AiPerformanceProfile.ACCURATE, VisionTuning.sensitivePreset()) },
        applyFastAi = { applyAi(AiPerformanceProfile.FAST, settings.visionTuning()) },
        runQa = { runQa() },
        resetWalkTest = {
            act {
                // The stored preview counts are cleared, and a running service is also told
                // through an intent so its in-memory counts reset too.
                withContext(Dispatchers.IO) { RuntimeStatusStore(ctx).resetPreviewCounts() }
                if (st.serviceRunning) {
                    ContextCompat.startForegroundService(
                        ctx,
                        Intent(ctx, EdgeCounterService::class.java).setAction(EdgeCounterService.ACTION_RESET_PREVIEW_COUNTS),
                    )
                }
            }
        },
        showFinalQa = { showFinalQa = true },
        enableOfficial = {
            act {
                // Official counting is switched on with the saved credentials and the service is
                // then started.
                withContext(Dispatchers.IO) { settings.save(settings.credentials()!!, officialCountingEnabled = true) }
                onStart()
            }
        },
        saveCalibration = { line, zone -> saveCal(line, zone) },
    )
    // The console's reset-counts steps; the IO hop lets the service's onDestroy run first.
    val resetCounts = {
        act {
            onStop()
            withContext(Dispatchers.IO) {
                LocalEventStore(ctx).clearCounts()
                settings.markCommissioningReset()
                RuntimeStatusStore(ctx).resetLocalCounts(settings.commissioningResetAt())
            }
            onStart()
        }
    }
    // exporting is set before the coroutine starts, so the export button disables at once; a
    // failure is turned into text in lastExportPath instead of being thrown.
    val export = {
        exporting = true
        act {
            lastExportPath = withContext(Dispatchers.IO) {
                runCatching { DiagnosticBundleExporter(ctx).export().absolutePath }
                    .getOrElse { "Export failed: ${it.message ?: it.javaClass.simpleName}" }
            }
            exporting = false
        }
    }

    // tokenOk is false when there are no credentials or the token is judged unusable.
    val tokenOk = s.creds?.token?.let(DeviceTokenPolicy::isUsable) == true
    // While the service runs, its reported AI and official flags win over the saved ones, since
    // the running service may differ from settings.
    val aiR = if (st.serviceRunning) st.aiDetectionEnabled else s.aiOn
    val offR = if (st.serviceRunning) st.officialCountingEnabled else s.officialOn
    val report = CommissioningReportPolicy.evaluate(st, tokenOk, aiR, offR, s.resetDone, s.empty.validated, s.line)
    val runtime = RuntimePerformanceGuidancePolicy.evaluate(st, now)
    val goLive = LiveGoLiveActionPolicy.evaluate(st, report)
    val draftState = d.state(s.draft())

    // Decides each dashboard button's enabled state; actions not listed are always enabled.
    fun enabled(a: ProductionPrimaryAction): Boolean = when (a) {
        ProductionPrimaryAction.Save -> draftState.hasUnsavedChanges
        ProductionPrimaryAction.StartPreview -> !st.serviceRunning
        ProductionPrimaryAction.ApplyStrictAi -> s.creds != null
        // Empty Gate QA is blocked while the calibration draft has unsaved changes, since the QA
        // reads the saved counting line.
        ProductionPrimaryAction.RunEmptyGateQa -> st.serviceRunning && !cal.hasChanges(s)
        ProductionPrimaryAction.EnableOfficial ->
            s.creds != null && goLive.enabled && OfficialStartGatePolicy.blockers(s.officialOn, report).isEmpty()
        ProductionPrimaryAction.ExportDiagnostics -> !exporting
        else -> true
    }

    fun perform(a: ProductionPrimaryAction) = when (a) {
        ProductionPrimaryAction.Save -> save()
        ProductionPrimaryAction.StartPreview -> actions.start()
        ProductionPrimaryAction.ApplyStrictAi -> actions.applyStrictAi()
        ProductionPrimaryAction.RunEmptyGateQa -> actions.runQa()
        ProductionPrimaryAction.ResetWalkTest -> actions.resetWalkTest()
        ProductionPrimaryAction.RunFinalQa -> actions.showFinalQa()
        ProductionPrimaryAction.ResetCounts -> confirmReset = true
        ProductionPrimaryAction.EnableOfficial -> actions.enableOfficial()
        ProductionPrimaryAction.ExportDiagnostics -> export()
    }

    Column(Modifier.fillMaxSize()) {
        // The selected tab index is the page's ordinal, so tab order follows the enum's
        // declaration order.
        ScrollableTabRow(selectedTabIndex = page.ordinal, edgePadding = 0.dp) {
            OperatorPage.entries.forEach { p ->
                Tab(selected = p == page, onClick = { page = p }, text = { Text(p.label) })
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val state = if (st.serviceRunning) "Counter running" else "Counter stopped"
            Text(if (st.lastError.isBlank()) state else "$state: ${st.lastError}", Modifier.weight(1f))
            if (st.serviceRunning) {
                Button(onClick = actions.stop) { Text("Stop Preview") }
            } else {
                Button(onClick = actions.start) { Text("Start Preview") }
            }
        }
        // The live pages get a weighted box and scroll inside LivePage; the other pages share the
        // column below.
        if (page == OperatorPage.Tracking || page == OperatorPage.Calibrate) {
            Box(Modifier.weight(1f)) {
                LivePage(
                    calibrate = page == OperatorPage.Calibrate,
                    st = st,
                    s = s,
                    cal = cal,
                    report = report,
                    runtime = runtime,
                    tracking = FieldTrackingGuidancePolicy.evaluate(st),
                    qaMessage = qaMessage,
                    now = now,
                    actions = actions,
                    onToggleCalibration = {
                        page = if (page == OperatorPage.Calibrate) OperatorPage.Tracking else OperatorPage.Calibrate
                    },
                    onCalibrateLive = { page = OperatorPage.Calibrate },
                )
            }
        } else {
            // Each page keeps its own scroll position.
            val scroll = key(page) { rememberScrollState() }
            Column(
                Modifier.weight(1f).verticalScroll(scroll).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (page) {
                    OperatorPage.Dashboard -> {
                        val readiness = ProductionReadinessPolicy.evaluate(st, tokenOk, aiR, offR, s.resetDone, s.empty.validated, s.line)
                        // enabled and perform are passed as function references, so the dashboard
                        // reads the current draft state and status on each recomposition.
                        DashboardPage(st, s, tokenOk, readiness, report, runtime, qaMessage, lastExportPath, ::enabled, ::perform, actions)
                    }
                    OperatorPage.Server -> ServerPage(s, d, { d = it }, draftState) { save() }
                    else -> AdvancedPage(st, d, { d = it }, draftState) { save() }
                }
            }
        }
    }

    if (showFinalQa) {
        // The checklist is built only while the dialog is open, from the same inputs as the
        // report.
        val checklist = CommissioningChecklistPolicy.evaluate(st, tokenOk, aiR, s.resetDone, s.empty, s.line)
        AlertDialog(
            onDismissRequest = { showFinalQa = false },
            confirmButton = { TextButton(onClick = { showFinalQa = false }) { Text("Close") } },
            title = { Text(report.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(report.nextAction)
                    Text(if (report.canRequestGoLive) "Go Live can be requested" else "Go Live has warnings")
                    report.checks.forEach { Text("${if (it.ok) "OK" else "CHECK"} ${it.label}: ${it.value}") }
                    Text("Checklist", fontWeight = FontWeight.Bold)
                    checklist.forEach { Text("${if (it.ok) "OK" else "CHECK"} ${it.label}: ${it.detail}") }
                }
            },
        )
    }
    // The reset dialog only arms the reset; resetCounts runs after the operator confirms.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    resetCounts()
                }) { Text("Reset") }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("Cancel") } },
            text = { Text("Reset this camera count and clear pending local uploads?") },
        )
    }
}

/**
 * Shows the counts, the readiness and setup-path cards, one button per production action with
 * result text under some of them, and a series of guidance cards from the policies.
 */
@Composable
private fun DashboardPage(
    st: RuntimeStatus,
    s: SetupSnapshot,
    tokenOk: Boolean,
    readiness: ProductionReadinessResult,
    report: CommissioningReport,
    runtime: RuntimePerformanceGuidance,
    qaMessage: String,
    lastExportPath: String,
    enabled: (ProductionPrimaryAction) -> Boolean,
    perform: (ProductionPrimaryAction) -> Unit,
    actions: SetupActions,
) {
    Text(
        "IN ${st.inCount}   OUT ${st.outCount}   Occupancy ${st.occupancy}   " +
            "Pending ${st.pendingUploads}   Sync ${if (st.lastSyncOk) "OK" else "Check"}",
    )
    // The readiness details are spread into Info's vararg lines, where blank ones are dropped.
    Info(readiness.title, readiness.nextStep, *readiness.details.toTypedArray(), tone = readiness.level)
    val path = EventSetupPathPolicy.evaluate(st, tokenOk, s.resetDone, s.empty)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            // The step at the policy's active index is bold, marking where the operator is in the
            // setup path.
            path.steps.forEachIndexed { i, step ->
                Text(
                    "${step.label}. ${step.action}: ${step.detail}${if (step.ok) " (done)" else ""}",
                    fontWeight = if (i == path.activeIndex) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
    // Each action's button is followed by its related text: strict AI guidance, the QA result or
    // the last export path.
    ProductionPrimaryAction.entries.forEach { a ->
        Button(onClick = { perform(a) }, enabled = enabled(a), modifier = Modifier.fillMaxWidth()) { Text(a.label) }
        when (a) {
            ProductionPrimaryAction.ApplyStrictAi -> StrictAiRecoveryGuidancePolicy.evaluate(st).let { Text("${it.title}: ${it.message}") }
            ProductionPrimaryAction.RunEmptyGateQa -> LiveEmptyGateQaResultPolicy.evaluate(qaMessage).let {
                // When the result policy hides the QA message, the raw message is still shown if
                // it is not blank.
                if (it.visible) Text(it.text) else if (qaMessage.isNotBlank()) Text(qaMessage)
            }
            ProductionPrimaryAction.ExportDiagnostics -> if (lastExportPath.isNotBlank()) Text(lastExportPath)
            else -> Unit
        }
    }
    GoLiveBlockerPolicy.evaluate(st, report).let { Info(it.title, it.action, tone = it.state.name) }
    EventPreflightPolicy.evaluate(st, tokenOk, report).let { p ->
        Info(p.title, p.detail, p.chips.joinToString("   ") { "${it.label}: ${it.value}" }, tone = p.state.name)
    }
    OfficialModeGuidancePolicy.evaluate(st, tokenOk, s.aiOn, s.resetDone).let { Info(it.chipValue, it.message, tone = it.state.name) }
    SoakGuidancePolicy.evaluate(st).let { soak ->
        Info(soak.title, soak.message, soak.progressText, tone = soak.state.name) {
            LinearProgressIndicator(progress = { soak.progress }, modifier = Modifier.fillMaxWidth())
        }
    }
    ApplianceGuardPolicy.evaluate(st, tokenOk).let { Info(it.title, it.detail, tone = it.state.name) }
    Info(runtime.title, runtime.message, tone = runtime.level) {
        if (runtime.actionable) {
            // Any action not listed, including START_PREVIEW, maps to the Start Preview button.
            val (label, onClick) = when (runtime.action) {
                RuntimePerformanceAction.STOP_PREVIEW -> "Stop Preview" to actions.stop
                RuntimePerformanceAction.APPLY_FAST_AI -> "Fast AI" to actions.applyFastAi
                RuntimePerformanceAction.APPLY_SENSITIVE_AI -> "Use Sensitive AI" to actions.applySensitiveAi
                RuntimePerformanceAction.APPLY_STRICT_AI -> "Use Strict AI" to actions.applyStrictAi
                else -> "Start Preview" to actions.start
            }
            val preview = runtime.action == RuntimePerformanceAction.START_PREVIEW || runtime.action == RuntimePerformanceAction.STOP_PREVIEW
            // Preview start and stop are always enabled; the AI profile actions also need saved
            // credentials.
            OutlinedButton(onClick = onClick, enabled = preview || s.creds != null) { Text(label) }
        }
    }
}

/**
 * Edits the draft's credentials, camera source, update interval and official switch; every change
 * goes through onDraft as a new copy, and nothing is stored until SaveSettings runs.
 */
@Composable
private fun ServerPage(
    s: SetupSnapshot,
    d: OperatorDraft,
    onDraft: (OperatorDraft) -> Unit,
    draftState: OperatorConfigurationDraftState,
    onSave: () -> Unit,
) {
    Field("Server URL", d.serverUrl) { onDraft(d.copy(serverUrl = it)) }
    Field("Device ID", d.deviceId) { onDraft(d.copy(deviceId = it)) }
    OutlinedTextField(
        value = d.token,
        onValueChange = { onDraft(d.copy(token = it)) },
        label = { Text("Device token") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth(),
    )
    Field("Event ID", d.eventId) { onDraft(d.copy(eventId = it)) }
    // The identity check uses the untrimmed draft values, so it reflects the fields as typed
    // before save trims them.
    DeploymentIdentityPolicy.evaluate(DeviceCredentials(d.serverUrl, d.deviceId, d.token, d.eventId)).let { id ->
        Info(id.title, id.detail, *id.rows.map { "${it.label}: ${it.value} (${it.state.name})" }.toTypedArray(), tone = id.state.name)
    }
    Text("Camera source", fontWeight = FontWeight.Bold)
    Field("RTSP URL (blank: built-in camera)", d.rtsp) { onDraft(d.copy(rtsp = it)) }
    Text("Server update", fontWeight = FontWeight.Bold)
    OutlinedTextField(
        value = d.interval,
        onValueChange = { text -> onDraft(d.copy(interval = text.filter(Char::isDigit))) },
        label = {
            Text("Update interval, seconds (${DeviceSettings.MIN_SERVER_UPDATE_INTERVAL_SECONDS}-${DeviceSettings.MAX_SERVER_UPDATE_INTERVAL_SECONDS})")
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The preset buttons write the interval as text, the same form the field holds.
        listOf(5, 10, 30, 60).forEach { v -> OutlinedButton(onClick = { onDraft(d.copy(interval = v.toString())) }) { Text("${v}s") } }
    }
    Toggle("Official counting and uploads", d.official) { onDraft(d.copy(official = it)) }
    SaveSettings(draftState, onSave)
    // With the local console enabled, the card shows the port, the full admin token and the masked
    // form the notification uses.
    if (s.localEnabled) {
        Info(
            "Local console",
            "Port ${s.localPort}, open /?token=${s.localToken}",
            "Admin token: ${s.localToken}",
            "Notification shows: ${s.maskedLocalToken}",
        )
    } else {
        Info("Local console", "disabled")
    }
}

/**
 * Edits the draft's AI switch, profile and tracking tuning with sliders, then shows the save
 * control and the detector runtime verdict.
 */
@Composable
private fun AdvancedPage(
    st: RuntimeStatus,
    d: OperatorDraft,
    onDraft: (OperatorDraft) -> Unit,
    draftState: OperatorConfigurationDraftState,
    onSave: () -> Unit,
) {
    Toggle("AI detection", d.ai) { onDraft(d.copy(ai = it)) }
    Text("AI profile", fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        AiPerformanceProfile.entries.forEach { p ->
            Row(Modifier.selectable(selected = d.profile == p, onClick = { onDraft(d.copy(profile = p)) }), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = d.profile == p, onClick = null)
                Text(p.displayName)
            }
        }
    }
    val t = d.tuning
    // A threshold at or below the Auto value shows Auto with the effective threshold for the
    // selected profile.
    val threshold = if (t.detectionScoreThreshold <= VisionTuning.AUTO_DETECTION_THRESHOLD) "Auto (${t.detectionThreshold(d.profile).fmt()})" else t.detectionThreshold(d.profile).fmt()
    // The slider starts at the Auto value; anything below the minimum snaps to Auto.
    Setting("Detection threshold: $threshold", t.detectionScoreThreshold, VisionTuning.AUTO_DETECTION_THRESHOLD..VisionTuning.MAX_DETECTION_THRESHOLD) {
        // Below the minimum means Auto.
        onDraft(d.copy(tuning = t.copy(detectionScoreThreshold = if (it < VisionTuning.MIN_DETECTION_THRESHOLD) VisionTuning.AUTO_DETECTION_THRESHOLD else it)))
    }
    // Lowering track start also pulls track continue down with it, so continue never exceeds
    // start.
    Setting(
        "Track start: ${t.trackStartConfidence.fmt()}",
        t.trackStartConfidence,
        VisionTuning.MIN_TRACK_START_CONFIDENCE..VisionTuning.MAX_TRACK_START_CONFIDENCE,
    ) { onDraft(d.copy(tuning = t.copy(trackStartConfidence = it, trackContinueConfidence = t.trackContinueConfidence.coerceAtMost(it)))) }
    // Track continue is capped at track start: with start 0.5, dragging continue to 0.6 stores
    // 0.5.
    Setting(
        "Track continue: ${t.trackContinueConfidence.fmt()}",
        t.trackContinueConfidence,
        VisionTuning.MIN_TRACK_CONTINUE_CONFIDENCE..VisionTuning.MAX_TRACK_CONTINUE_CONFIDENCE,
    ) { onDraft(d.copy(tuning = t.copy(trackContinueConfidence = it.coerceAtMost(t.trackStartConfidence)))) }
    // The slider's float is rounded to a whole number of misses.
    Setting(
        "Max track misses: ${t.maxTrackMisses}",
        t.maxTrackMisses.toFloat(),
        VisionTuning.MIN_TRACK_MISSES.toFloat()..VisionTuning.MAX_TRACK_MISSES.toFloat(),
    ) { onDraft(d.copy(tuning = t.copy(maxTrackMisses = it.roundToInt()))) }
    SaveSettings(draftState, onSave)
    DetectorRuntimePolicy.evaluate(st).let { Info(it.label, it.message, tone = it.quality.name) }
}

@Composable
private fun SaveSettings(draftState: OperatorConfigurationDraftState, onSave: () -> Unit) {
    Button(onClick = onSave, enabled = draftState.hasUnsavedChanges, modifier = Modifier.fillMaxWidth()) {
        Text(ProductionPrimaryAction.Save.label)
    }
    // The unsaved-changes card appears only while there are changes, and its blank detail is
    // skipped.
    if (draftState.hasUnsavedChanges) Info(draftState.title, draftState.detail)
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Slider values are kept to two decimals, so a saved value reads back equal.
 */
@Composable
private fun Setting(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Text(label)
    // A slider value of 0.456 becomes 45.6, rounds to 46 and is stored as 0.46.
    Slider(value = value, onValueChange = { onChange((it * 100).roundToInt() / 100f) }, valueRange = range)
}

@Composable
private fun Info(title: String, vararg lines: String, tone: String = "", extra: @Composable () -> Unit = {}) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = toneColor(tone))
            lines.filter { it.isNotBlank() }.forEach { Text(it) }
            extra()
        }
    }
}

@Composable
private fun toneColor(tone: String): Color = when (tone.lowercase(Locale.US)) {
    "blocked" -> MaterialTheme.colorScheme.error
    "ready", "ok", "live", "armed", "production" -> MaterialTheme.colorScheme.primary
    else -> Color.Unspecified
}

/**
 * Locale.US keeps a decimal point in slider labels whatever the device locale.
 */
private fun Float.fmt(): String = String.format(Locale.US, "%.2f", this)
