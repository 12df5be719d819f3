/*
 * Renders the live camera panel for the Tracking and Calibrate pages, with the detection zone,
 * boxes, tracks and counting line drawn over it, and lets the operator edit a CalibrationDraft by
 * dragging handles. LivePage turns RuntimeStatus, the saved SetupSnapshot and the DetectionState
 * overlay flow into cards, verdicts and buttons through many policy objects. It hands the draft's
 * line and zone to LivePanel only in calibrate mode. There, a press goes to hitHandle to pick a
 * handle, and each drag step goes to dragHandle, which writes a new line or zone into the draft's
 * Compose state so the canvas redraws. Geometry is kept in normalized coordinates and converted to
 * pixels through the OverlayViewport's point, x and y.
 */
package sg.elvinix.counter.edge

import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The calibration draft: starts from the saved line and zone and survives leaving the page.
 */
internal class CalibrationDraft(line: CountingLine, zone: DetectionZone) {
    /**
     * Both fields are Compose state, so every drag step that replaces the line or zone recomposes
     * the panel and the calibration card without further wiring.
     */
    var line by mutableStateOf(line)
    var zone by mutableStateOf(zone)

    /**
     * The line is compared as stored, but the zone is compared in its normalized form, so a draft
     * zone that normalizes to the saved one does not count as an unsaved change.
     */
    fun hasChanges(s: SetupSnapshot): Boolean = line != s.line || zone.normalized() != s.zone
}

/**
 * The IN arrow length is in normalized units of the unit direction, so its pixel length depends on
 * the direction: on a 1600x900 panel a horizontal arrow is 192 px and a vertical one 108 px.
 */
private const val ARROW_LENGTH = 0.12f

/**
 * The Tracking page, or with [calibrate] the Calibrate page: the live panel and its cards.
 */
@Composable
internal fun LivePage(
    calibrate: Boolean,
    st: RuntimeStatus,
    s: SetupSnapshot,
    cal: CalibrationDraft,
    report: CommissioningReport,
    runtime: RuntimePerformanceGuidance,
    tracking: FieldTrackingGuidance,
    qaMessage: String,
    now: Long,
    actions: SetupActions,
    onToggleCalibration: () -> Unit,
    onCalibrateLive: () -> Unit,
) {
    // Each new overlay emission recomposes the page, so every policy below is re-evaluated against
    // the latest boxes and tracks.
    val ov by DetectionState.state.collectAsState()
    val hasChanges = cal.hasChanges(s)
    val zoneRec = DetectionZoneRecommendationPolicy.evaluate(s.zone, s.line, ov, now)
    val strict = StrictAiRecoveryGuidancePolicy.strictAiActive(st)
    val primary = FixedCameraPrimaryActionPolicy.evaluate(st, hasChanges)
    val secondary = LiveSecondaryActionPolicy.evaluate(runtime, calibrate, primary.kind)
    val gate = GateBlockerGuidancePolicy.evaluate(st.emptyGateBoxCount, st.emptyGateTrackCount, zoneRec, calibrate, hasChanges, strict)
    val goLive = LiveGoLiveActionPolicy.evaluate(st, report)
    // An overlay that has never been stamped (updatedAtMs zero or negative) gets an age of
    // Long.MAX_VALUE, so any freshness check on it fails; otherwise now 10000 and stamp 9400 give
    // 600 ms.
    val overlayAgeMs = ov.updatedAtMs.let { if (it <= 0) Long.MAX_VALUE else now - it }
    val instruction = LiveOverlayInstructionPolicy.evaluate(st, zoneRec, calibrate, hasChanges, strict)
    val calStatus = CountingCalibrationPolicy.evaluate(cal.line)
    val hasCreds = s.creds != null
    // saveCal stores the draft line and zone, while applyZone stores the saved line with the
    // recommended zone, so it ignores any unsaved line edits in the draft.
    val saveCal = { actions.saveCalibration(cal.line, cal.zone) }
    val applyZone = { actions.saveCalibration(s.line, zoneRec.recommendedZone) }
    // Set by LivePanel's gesture while a handle is held and reset to NONE when the drag ends; it
    // picks the hint shown in the calibration card.
    var handle by remember { mutableStateOf(LineHandle.NONE) }
    val primaryAction = LiveEventAction(
        label = primary.label,
        statusText = instruction.detail,
        state = when (instruction.severity) {
            LiveOverlayInstructionSeverity.Ok -> LiveEventActionState.Ready
            LiveOverlayInstructionSeverity.Wait, LiveOverlayInstructionSeverity.Check -> LiveEventActionState.Check
            LiveOverlayInstructionSeverity.Blocked -> LiveEventActionState.Blocked
        },
        enabled = when (primary.kind) {
            FixedCameraPrimaryActionKind.SaveCalibration -> calStatus.valid
            FixedCameraPrimaryActionKind.ApplySensitiveAi, FixedCameraPrimaryActionKind.ApplyStrictAi -> hasCreds
            FixedCameraPrimaryActionKind.RunEmptyGateQa, FixedCameraPrimaryActionKind.ResetWalkTest -> st.serviceRunning
            FixedCameraPrimaryActionKind.RunFinalQa -> true
        },
        kind = primary.kind,
    )

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // In calibrate mode the panel draws the draft and receives it to enable dragging;
        // otherwise it draws the saved line and zone and gets null, so no gesture handler is
        // installed.
        LivePanel(st, s, ov, if (calibrate) cal.line else s.line, if (calibrate) cal.zone else s.zone, if (calibrate) cal else null) {
            handle = it
        }
        if (calibrate) {
            // The saved text uses the stored zone and the current text the normalized draft zone,
            // so the two lines can be read side by side.
            val draft = CalibrationDraftState(hasChanges, calStatus.message, calibrationText(s.line, s.zone), calibrationText(cal.line, cal.zone.normalized()))
            // The self-test is keyed on the draft line, so it reruns only when a drag changes the
            // line, not on every second's refresh.
            val selfTest = remember(cal.line) { CountingLineSelfTest.run(cal.line) }
            val hint = CalibrationHandleHintPolicy.evaluate(handle.target(), draft.hasChanges)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    Text(hint.title, fontWeight = FontWeight.Bold)
                    Text(hint.detail)
                    Text(draft.summary)
                    Text("Saved: ${draft.saved}")
                    Text("Current: ${draft.current}")
                    Text(selfTest.message)
                    Button(onClick = saveCal, enabled = calStatus.valid) { Text("Save Calibration") }
                    Text(zoneRec.message)
                    if (zoneRec.changed) Button(onClick = applyZone) { Text("Apply zone fix") }
                }
            }
        }
        Text(instruction.title, fontWeight = FontWeight.Bold, color = tone(instruction.severity))
        Text(instruction.detail)
        // Formatting with Locale.US keeps a decimal point in the fps text whatever the device
        // locale.
        val badge = LiveRuntimeBadgePolicy.evaluate(tracking, runtime, "%.1f".format(Locale.US, st.inferenceFps), report)
        StateText(badge.verdict, badge.detail, badge.state)
        LiveTrackingVerdictPolicy.evaluate(st).let { StateText(it.title, it.detail, it.state) }
        LiveApplianceVerdictPolicy.evaluate(st).let { StateText(it.title, it.detail, it.state) }
        val progress = LiveSetupProgressPolicy.evaluate(st, report)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            progress.steps.forEachIndexed { i, step -> Text("${i + 1}. ${step.label}", color = tone(step.state)) }
        }
        Text(progress.activeText)
        LiveOperatorProofPolicy.evaluate(st, overlayAgeMs).checks.forEach { StateText("${it.label} ${it.value}", it.detail, it.state) }
        val walk = LiveWalkTestProgressPolicy.evaluate(st)
        if (walk.visible) {
            StateText(walk.title, walk.detail, walk.state)
            Text("IN ${walk.inState} / OUT ${walk.outState}")
        }
        val qa = LiveEmptyGateQaResultPolicy.evaluate(qaMessage)
        if (qa.visible) Text(qa.text, color = tone(qa.state))
        // The blocker card appears only when a blocker exists and the gate telemetry is judged
        // fresh, so stale counts never raise it.
        if (gate != null && GateTelemetryFreshnessPolicy.isFresh(st)) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    Text(gate.title, fontWeight = FontWeight.Bold)
                    Text(gate.message)
                    if (GateBlockerActionPresentationPolicy.shouldShowButton(gate.primaryAction, primary.kind, secondary.kind)) {
                        // Every blocker action maps to its button label, enabled rule and handler,
                        // reusing the same closures as the primary buttons.
                        val (label, enabled, onClick) = when (gate.primaryAction) {
                            GateBlockerAction.ApplySuggestedZone -> Triple("Apply zone fix", zoneRec.changed, applyZone)
                            GateBlockerAction.ApplyStrictAi -> Triple("Strict AI", hasCreds, actions.applyStrictAi)
                            GateBlockerAction.CalibrateLive -> Triple("Calibrate Live", true, onCalibrateLive)
                            GateBlockerAction.SaveCalibration -> Triple("Save Calibration", calStatus.valid, saveCal)
                            GateBlockerAction.RecheckGate -> Triple("Recheck Gate", st.serviceRunning, actions.runQa)
                        }
                        Button(onClick = onClick, enabled = enabled) { Text(label) }
                    }
                }
            }
        }
        // Resolves the outlined secondary button's enabled flag and handler; the AI profile
        // actions need credentials, toggling calibration is always allowed.
        val (secondaryEnabled, onSecondary) = when (secondary.kind) {
            LiveSecondaryActionKind.ApplyFastAi -> hasCreds to actions.applyFastAi
            LiveSecondaryActionKind.ApplyStrictAi -> hasCreds to actions.applyStrictAi
            LiveSecondaryActionKind.ToggleCalibration -> true to onToggleCalibration
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(
                onClick = {
                    when (primaryAction.kind) {
                        FixedCameraPrimaryActionKind.SaveCalibration -> saveCal()
                        FixedCameraPrimaryActionKind.ApplySensitiveAi -> actions.applySensitiveAi()
                        FixedCameraPrimaryActionKind.ApplyStrictAi -> actions.applyStrictAi()
                        FixedCameraPrimaryActionKind.RunEmptyGateQa -> actions.runQa()
                        FixedCameraPrimaryActionKind.ResetWalkTest -> actions.resetWalkTest()
                        FixedCameraPrimaryActionKind.RunFinalQa -> actions.showFinalQa()
                    }
                },
                enabled = primaryAction.enabled,
                modifier = Modifier.weight(1f),
            ) { Text(primaryAction.label) }
            OutlinedButton(onClick = onSecondary, enabled = secondaryEnabled, modifier = Modifier.weight(1f)) { Text(secondary.label) }
            // Go Live needs credentials, the go-live policy's consent and an empty blocker list
            // from OfficialStartGatePolicy, all three at once.
            Button(
                onClick = actions.enableOfficial,
                enabled = hasCreds && goLive.enabled && OfficialStartGatePolicy.blockers(s.officialOn, report).isEmpty(),
                modifier = Modifier.weight(1f),
            ) { Text(goLive.label) }
        }
        Text("${primaryAction.state}: ${primaryAction.statusText}", color = tone(primaryAction.state))
        Text("Go Live: ${goLive.detail}")
        CountGateControlSummaryPolicy.evaluate(st).let { StateText(it.title, "${it.message} (${it.metricText})", it.state) }
        TrackingQualitySummaryPolicy.evaluate(st).let { StateText(it.title, "${it.message} (${it.metricText})", it.state) }
        StateText("Track ${tracking.chipValue}", tracking.message, tracking.state)
        val debug = TrackingDebugState(
            ov.boxes, ov.tracks, st.inferenceFps, st.detectorName, st.detectorError, st.previewInCount,
            st.previewOutCount, st.previewOccupancy, st.recentDuplicateStartsSuppressed, st.previewLastEventDirection,
        )
        // The debug line appends the last direction and the detector error only when they are not
        // blank, via ifBlank to null and orEmpty.
        Text(
            "${debug.detectorName} ${"%.1f".format(Locale.US, debug.inferenceFps)} fps, boxes ${debug.boxes.size}, " +
                "tracks ${debug.tracks.size}, preview IN ${debug.previewInCount} OUT ${debug.previewOutCount} " +
                "occ ${debug.previewOccupancy}, dup starts ${debug.recentDuplicateStartsSuppressed}" +
                debug.lastPreviewDirection.ifBlank { null }?.let { ", last $it" }.orEmpty() +
                debug.detectorError.ifBlank { null }?.let { ", error $it" }.orEmpty(),
            fontSize = 12.sp,
        )
    }
}

/**
 * The camera view with the overlay; with a [draft] the handles drag its line and zone.
 */
@Composable
private fun LivePanel(
    st: RuntimeStatus,
    s: SetupSnapshot,
    ov: DetectionOverlayState,
    line: CountingLine,
    zone: DetectionZone,
    draft: CalibrationDraft?,
    onHandle: (LineHandle) -> Unit,
) {
    // The panel takes the camera frame's aspect ratio and falls back to 16:9 when either dimension
    // is still zero; a 1280x720 frame gives about 1.78.
    val aspect = if (st.frameWidth > 0 && st.frameHeight > 0) st.frameWidth.toFloat() / st.frameHeight else 16f / 9f
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(aspect).clipToBounds().background(Color.Black)) {
        // The viewport spans the whole box in pixels, so normalized 0..1 coordinates map across
        // the full panel.
        val vp = OverlayViewport(0f, 0f, constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat())
        // A stopped service or unbound camera shows a prompt; otherwise no RTSP URL means the
        // built-in camera via the service, and any URL means the network frame stream.
        when {
            !st.serviceRunning || !st.cameraBound ->
                Text("Camera not running: Start Preview", Modifier.align(Alignment.Center), color = Color.White)
            s.rtsp == null -> ServicePreview(Modifier.matchParentSize())
            else -> NetworkPreview(Modifier.matchParentSize())
        }
        // Tracks are evaluated first because the box policy takes the displayed track count as
        // input.
        val tracks = TrackOverlayDisplayPolicy.evaluate(ov.tracks, line)
        val boxes = DetectionOverlayDisplayPolicy.evaluate(ov.boxes, line, tracks.size)
        // The gesture handler exists only with a draft and is keyed on the viewport, so a size
        // change restarts it with the new pixel mapping.
        val handles = if (draft == null) Modifier else Modifier.pointerInput(vp) {
            val radius = 24.dp.toPx()
            awaitEachGesture {
                // requireUnconsumed is false so a press still starts a handle drag even if another
                // handler already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false)
                val handle = hitHandle(draft.line, draft.zone, vp, down.position, radius)
                // Presses that hit no handle are returned unconsumed, which leaves them to the
                // scrolling column around the panel.
                if (handle == LineHandle.NONE) return@awaitEachGesture
                down.consume()
                onHandle(handle)
                // The drag follows the pressed pointer until it lifts; each step passes the
                // absolute position for point handles and the delta for whole-line or whole-zone
                // moves.
                drag(down.id) { change ->
                    dragHandle(draft, handle, vp, change.position, change.positionChange())
                    change.consume()
                }
                onHandle(LineHandle.NONE)
            }
        }
        Canvas(Modifier.matchParentSize().testTag("liveOverlay").then(handles)) {
            // The zone is outlined from its normalized form, whatever corner order the draft
            // currently holds.
            zone.normalized().let { outline(Color.Cyan, vp, it.left, it.top, it.right, it.bottom) }
            boxes.forEach { outline(Color.White, vp, it.box.left, it.box.top, it.box.right, it.box.bottom, 2f) }
            tracks.forEach { outline(it.visualStatus.state.color(), vp, it.track.left, it.track.top, it.track.right, it.track.bottom) }
            val a = vp.point(line.startX, line.startY)
            val b = vp.point(line.endX, line.endY)
            drawLine(Color.Yellow, a, b, 5f)
            val mid = vp.point((line.startX + line.endX) / 2f, (line.startY + line.endY) / 2f)
            val tip = arrowTip(line).let { vp.point(it.x, it.y) }
            // n is the arrow's direction in pixels; the distance floor of 1 px avoids dividing by
            // zero when the tip lands on the midpoint.
            val n = (tip - mid) / (tip - mid).getDistance().coerceAtLeast(1f)
            // side is a 10 px perpendicular, so each arrowhead stroke runs 20 px back along the
            // arrow and 10 px to one side.
            val side = Offset(-n.y, n.x) * 10f
            drawLine(Color.Green, mid, tip, 5f)
            drawLine(Color.Green, tip, tip - n * 20f + side, 5f)
            drawLine(Color.Green, tip, tip - n * 20f - side, 5f)
            // The start handle is drawn orange and the end handle blue, each with a 12 px radius,
            // so the two ends can be told apart.
            drawCircle(Color(0xFFFF9800), 12f, a)
            drawCircle(Color(0xFF2196F3), 12f, b)
        }
        // Box labels sit at a box's top-left corner, track labels at the track's bottom-left, so
        // the two don't overlap on the same object.
        boxes.filter { it.showLabel }.forEach { OverlayLabel(it.label, vp.point(it.box.left, it.box.top), Color.White) }
        tracks.forEach {
            val text = if (it.showReasonLabel) "${it.labels.primary}\n${it.labels.countReason}" else it.labels.compact
            OverlayLabel(text, vp.point(it.track.left, it.track.bottom), it.visualStatus.state.color())
        }
        // The legend counts come from all overlay tracks, not from the filtered list drawn above.
        val summary = TrackVisualPolicy.summarize(ov.tracks)
        val legend = listOf(
            TrackLegendItem("COUNTABLE", summary.countable, TrackVisualState.Countable.color()),
            TrackLegendItem("ACQUIRING", summary.acquiring, TrackVisualState.Acquiring.color()),
            TrackLegendItem("PROJECTED", summary.projected, TrackVisualState.Projected.color()),
            TrackLegendItem("WEAK", summary.weak, TrackVisualState.Weak.color()),
        )
        Row(Modifier.align(Alignment.BottomStart).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            legend.forEach { Text("${it.label} ${it.count}", color = it.color, fontSize = 11.sp) }
        }
    }
}

/**
 * Creates one PreviewView per composition and registers its surface provider with the service's
 * camera preview while it is shown, clearing it on dispose so frames no longer target a detached
 * view.
 */
@Composable
private fun ServicePreview(modifier: Modifier) {
    val context = LocalContext.current
    val view = remember { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FIT_CENTER } }
    DisposableEffect(view) {
        ServiceCameraPreview.setSurfaceProvider(view.surfaceProvider)
        onDispose { ServiceCameraPreview.setSurfaceProvider(null) }
    }
    AndroidView(factory = { view }, modifier = modifier)
}

/**
 * Raises the shared visible flag while this preview is in composition and lowers it on dispose;
 * until a frame arrives nothing is drawn and the black background shows.
 */
@Composable
private fun NetworkPreview(modifier: Modifier) {
    DisposableEffect(Unit) {
        NetworkCameraPreview.visible.set(true)
        onDispose { NetworkCameraPreview.visible.set(false) }
    }
    val frame by NetworkCameraPreview.frame.collectAsState()
    frame?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit) }
}

@Composable
private fun OverlayLabel(text: String, at: Offset, color: Color) {
    // The pixel position is rounded to whole pixels because offset takes an IntOffset.
    Text(text, Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }, color = color, fontSize = 11.sp)
}

@Composable
private fun StateText(title: String, detail: String, state: Enum<*>) {
    Text("$title: $detail", color = tone(state))
}

/**
 * One colour per state name across the live policies' state enums.
 */
private fun tone(state: Enum<*>): Color = when (state.name) {
    "Good", "Ok", "Done", "Confirmed", "Ready", "Passed" -> Color(0xFF2E7D32)
    "Blocked", "Failed" -> Color(0xFFC62828)
    else -> Color(0xFFE65100)
}

private fun TrackVisualState.color(): Color = when (this) {
    TrackVisualState.Countable -> Color(0xFF00E676)
    TrackVisualState.Acquiring -> Color.Magenta
    TrackVisualState.Projected -> Color.LightGray
    TrackVisualState.Weak -> Color.Red
}

/**
 * Corners are mapped separately and the size is taken from their pixel difference, so non-square
 * viewports scale width and height independently.
 */
private fun DrawScope.outline(color: Color, vp: OverlayViewport, left: Float, top: Float, right: Float, bottom: Float, width: Float = 4f) {
    drawRect(color, vp.point(left, top), Size(vp.x(right) - vp.x(left), vp.y(bottom) - vp.y(top)), style = Stroke(width))
}

private fun calibrationText(line: CountingLine, zone: DetectionZone): String =
    "line ${line.startX.formatCalibrationValue()},${line.startY.formatCalibrationValue()} - " +
        "${line.endX.formatCalibrationValue()},${line.endY.formatCalibrationValue()}, " +
        "IN ${line.inDirectionX.formatCalibrationValue()},${line.inDirectionY.formatCalibrationValue()}; " +
        "zone ${zone.left.formatCalibrationValue()},${zone.top.formatCalibrationValue()} - " +
        "${zone.right.formatCalibrationValue()},${zone.bottom.formatCalibrationValue()}"

/**
 * The IN arrow's tip in normalized coordinates: the unit in-direction from the line midpoint.
 */
private fun arrowTip(line: CountingLine): Offset {
    // The direction length is floored at 0.001 so a zero direction vector does not divide by zero;
    // a line from 0.2,0.5 to 0.8,0.5 with direction 0,2 has length 2 and a tip at 0.5,0.62.
    val length = hypot(line.inDirectionX, line.inDirectionY).coerceAtLeast(0.001f)
    return Offset(
        (line.startX + line.endX) / 2f + line.inDirectionX / length * ARROW_LENGTH,
        (line.startY + line.endY) / 2f + line.inDirectionY / length * ARROW_LENGTH,
    )
}

/**
 * All four zone corners map to a single hint target, so the hint does not distinguish which corner
 * is held.
 */
private fun LineHandle.target(): CalibrationHandleTarget = when (this) {
    LineHandle.START -> CalibrationHandleTarget.Start
    LineHandle.END -> CalibrationHandleTarget.End
    LineHandle.DIRECTION -> CalibrationHandleTarget.Direction
    LineHandle.LINE -> CalibrationHandleTarget.Line
    LineHandle.ZONE_TOP_LEFT, LineHandle.ZONE_TOP_RIGHT,
    LineHandle.ZONE_BOTTOM_LEFT, LineHandle.ZONE_BOTTOM_RIGHT -> CalibrationHandleTarget.ZoneCorner
    LineHandle.ZONE_MOVE -> CalibrationHandleTarget.ZoneMove
    LineHandle.NONE -> CalibrationHandleTarget.None
}

/**
 * The nearest point handle within [radius] pixels, else the line, else the inside of the zone.
 */
private fun hitHandle(line: CountingLine, zone: DetectionZone, vp: OverlayViewport, p: Offset, radius: Float): LineHandle {
    val a = vp.point(line.startX, line.startY)
    val b = vp.point(line.endX, line.endY)
    val tip = arrowTip(line)
    val points = listOf(
        LineHandle.START to a,
        LineHandle.END to b,
        LineHandle.DIRECTION to vp.point(tip.x, tip.y),
        LineHandle.ZONE_TOP_LEFT to vp.point(zone.left, zone.top),
        LineHandle.ZONE_TOP_RIGHT to vp.point(zone.right, zone.top),
        LineHandle.ZONE_BOTTOM_LEFT to vp.point(zone.left, zone.bottom),
        LineHandle.ZONE_BOTTOM_RIGHT to vp.point(zone.right, zone.bottom),
    )
    // Point handles win over the line and the zone: among those within the radius the nearest is
    // taken, and on an exact tie the first in list order.
    points.filter { (it.second - p).getDistance() <= radius }.minByOrNull { (it.second - p).getDistance() }?.let { return it.first }
    val ab = b - a
    // t is the pointer's projection on the segment, clamped to its ends; the squared length is
    // floored at 1 so a collapsed line cannot divide by zero. With a at 0,0, b at 100,0 and p at
    // 50,10, t is 0.5 and the distance is 10 px.
    val t = (((p - a).x * ab.x + (p - a).y * ab.y) / (ab.x * ab.x + ab.y * ab.y).coerceAtLeast(1f)).coerceIn(0f, 1f)
    if ((a + ab * t - p).getDistance() <= radius) return LineHandle.LINE
    val z = zone.normalized()
    // A press inside the normalized zone that missed every handle and the line moves the whole
    // zone.
    return if (p.x in vp.x(z.left)..vp.x(z.right) && p.y in vp.y(z.top)..vp.y(z.bottom)) LineHandle.ZONE_MOVE else LineHandle.NONE
}

/**
 * Point handles take the absolute pointer position, while whole-line and whole-zone moves take the
 * step's delta converted to normalized units by the viewport size.
 */
private fun dragHandle(cal: CalibrationDraft, handle: LineHandle, vp: OverlayViewport, position: Offset, delta: Offset) {
    val x = vp.normalizedX(position.x)
    val y = vp.normalizedY(position.y)
    val dx = delta.x / vp.width
    val dy = delta.y / vp.height
    val l = cal.line
    val z = cal.zone
    when (handle) {
        LineHandle.START -> cal.line = l.copy(startX = x, startY = y)
        LineHandle.END -> cal.line = l.copy(endX = x, endY = y)
        // The IN direction becomes the unit vector from the line's midpoint to the pointer; a
        // pointer exactly on the midpoint leaves the direction unchanged.
        LineHandle.DIRECTION -> {
            val mx = x - (l.startX + l.endX) / 2f
            val my = y - (l.startY + l.endY) / 2f
            val length = hypot(mx, my)
            if (length > 0f) cal.line = l.copy(inDirectionX = mx / length, inDirectionY = my / length)
        }
        LineHandle.LINE -> {
            // The shift is clamped so both endpoints stay in 0..1 and the line keeps its length:
            // with x from 0.1 to 0.3, a dx of -0.25 is cut to -0.1, giving 0.0 to 0.2.
            val sx = dx.coerceIn(-min(l.startX, l.endX), 1f - max(l.startX, l.endX))
            val sy = dy.coerceIn(-min(l.startY, l.endY), 1f - max(l.startY, l.endY))
            cal.line = l.copy(startX = l.startX + sx, startY = l.startY + sy, endX = l.endX + sx, endY = l.endY + sy)
        }
        // Corner drags write absolute coordinates with no ordering enforced here, so corners may
        // be dragged past each other.
        LineHandle.ZONE_TOP_LEFT -> cal.zone = z.copy(left = x, top = y)
        LineHandle.ZONE_TOP_RIGHT -> cal.zone = z.copy(right = x, top = y)
        LineHandle.ZONE_BOTTOM_LEFT -> cal.zone = z.copy(left = x, bottom = y)
        LineHandle.ZONE_BOTTOM_RIGHT -> cal.zone = z.copy(right = x, bottom = y)
        LineHandle.ZONE_MOVE -> {
            // The zone move uses the same clamping as the line move, keeping the zone's size while
            // stopping it at the frame edges.
            val sx = dx.coerceIn(-min(z.left, z.right), 1f - max(z.left, z.right))
            val sy = dy.coerceIn(-min(z.top, z.bottom), 1f - max(z.top, z.bottom))
            cal.zone = z.copy(left = z.left + sx, top = z.top + sy, right = z.right + sx, bottom = z.bottom + sy)
        }
        LineHandle.NONE -> Unit
    }
}
