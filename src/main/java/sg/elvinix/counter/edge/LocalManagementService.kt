/*
 * Keeps the local console running as a foreground service and supplies the shared helpers the HTTP
 * server uses to build responses, parse query strings and render status, config and the console
 * page. onCreate posts the ongoing notification with the port and masked token, then starts a
 * LocalManagementHttpServer on that port; onDestroy stops it. statusJson and configJson turn
 * RuntimeStatusStore and DeviceSettings snapshots into the bodies of /api/status and /api/config.
 * consoleHtml returns a single page whose script adds the token to every API call, polls both
 * endpoints every three seconds, and posts actions, the server interval and calibration as query
 * strings.
 */
package sg.elvinix.counter.edge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.LifecycleService
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import org.json.JSONObject

/**
 * The server lives from onCreate to onDestroy; only these two lifecycle methods are overridden, so
 * later start commands create no second server.
 */
class LocalManagementService : LifecycleService() {
    /**
     * Null before onCreate and after onDestroy.
     */
    private var server: LocalManagementHttpServer? = null

    override fun onCreate() {
        super.onCreate()
        // Port and token are read once, so a changed port takes effect only when the service is
        // created again.
        val settings = DeviceSettings(this)
        // The service enters the foreground with notification id 1002 before the server starts, so
        // the notification is posted even if binding the port fails later; such a failure is only
        // recorded by the server's onFailure.
        startForeground(
            1002,
            notification(
                port = settings.localManagementPort(),
                maskedToken = settings.maskedLocalManagementToken()
            )
        )
        // start() returns at once; the port is bound on the server's own pool thread.
        server = LocalManagementHttpServer(this, settings.localManagementPort()).also { it.start() }
    }

    override fun onDestroy() {
        // Closes the listening socket and shuts down the server's thread pool before the service
        // is torn down.
        server?.stop()
        server = null
        super.onDestroy()
    }

    /**
     * The channel is created on each onCreate; creating one with an existing id adds no second
     * channel. If getSystemService returns null, the notification is still built.
     */
    private fun notification(port: Int, maskedToken: String) =
        NotificationChannel(
            "sozo-local-management",
            "SOZO Local Console",
            NotificationManager.IMPORTANCE_LOW
        ).let { channel ->
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            // Only the masked form of the token appears in the notification text.
            Notification.Builder(this, channel.id)
                .setContentTitle("SOZO local console")
                .setContentText("Port $port token $maskedToken")
                .setSmallIcon(android.R.drawable.presence_online)
                .setOngoing(true)
                .build()
        }
}

/**
 * Always status 200; writeResponse adds the status line, the UTF-8 charset to this content type,
 * and the other headers.
 */
internal fun htmlResponse(body: String): HttpResponse = HttpResponse(200, "text/html", body)

/**
 * The JSONObject is serialised here, so later changes to it do not reach the response.
 */
internal fun jsonResponse(status: Int, body: JSONObject): HttpResponse =
    HttpResponse(status, "application/json", body.toString())

/**
 * Splits on '&', then splits each pair at its first '=' and URL-decodes both sides; for duplicate
 * keys, toMap keeps the last value. Example: "a=1&b=x%20y&a=2&c" gives {a=2, b=x y}, and "c" is
 * dropped.
 */
internal fun parseQuery(value: String): Map<String, String> {
    // An empty or whitespace-only query gives an empty map.
    if (value.isBlank()) return emptyMap()
    return value.split('&').mapNotNull { pair ->
        val key = pair.substringBefore('=', "")
        // A pair with no '=' gets the empty default key and is dropped, as is a pair that starts
        // with '='.
        if (key.isBlank()) return@mapNotNull null
        // Everything after the first '=' is the value, so "a=b=c" maps a to "b=c".
        val raw = pair.substringAfter('=', "")
        // URLDecoder turns '+' into a space and %XX sequences into UTF-8 text; a malformed escape
        // such as "%G1" throws IllegalArgumentException, which the server's per-request
        // runCatching absorbs, so that request gets no response.
        urlDecode(key) to urlDecode(raw)
    }.toMap()
}

private fun urlDecode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8.name())

/**
 * Reads one snapshot from RuntimeStatusStore and copies its fields; only generatedAt, an ISO-8601
 * UTC instant, and screenOffReady are computed here.
 */
internal fun statusJson(context: Context): JSONObject {
    val status = RuntimeStatusStore(context).read()
    // screenOffReady is true only when all six conditions hold: service running, charging, wake
    // lock held, Wi-Fi lock held, power-save off and battery optimisation ignored. For example, a
    // running, charging device with both locks but power-save on reports false.
    return JSONObject()
        .put("success", true)
        .put("generatedAt", Instant.now().toString())
        .put("serviceRunning", status.serviceRunning)
        .put("cameraBound", status.cameraBound)
        .put("officialCountingEnabled", status.officialCountingEnabled)
        .put("countingArmed", status.countingArmed)
        .put("inCount", status.inCount)
        .put("outCount", status.outCount)
        .put("occupancy", status.occupancy)
        .put("pendingUploads", status.pendingUploads)
        .put("lastSyncOk", status.lastSyncOk)
        .put("trackingHealthStatus", status.trackingHealthStatus)
        .put("trackingHealthMessage", status.trackingHealthMessage)
        .put("inferenceFps", status.inferenceFps)
        .put("activeTracks", status.activeTracks)
        .put("stableTracks", status.stableTracks)
        .put("batteryPercent", status.batteryPercent)
        .put("batteryTemperatureC", status.batteryTemperatureC)
        .put("charging", status.charging)
        .put("wakeLockHeld", status.wakeLockHeld)
        .put("wifiLockHeld", status.wifiLockHeld)
        .put("powerSaveMode", status.powerSaveMode)
        .put("batteryOptimizationIgnored", status.batteryOptimizationIgnored)
        .put("screenOffReady", status.serviceRunning && status.charging && status.wakeLockHeld && status.wifiLockHeld && !status.powerSaveMode && status.batteryOptimizationIgnored)
        .put("storageFreeMb", status.storageFreeMb)
        .put("lastError", status.lastError)
}

/**
 * Builds the /api/config body; the console script reads line, zone and serverUpdateIntervalSeconds
 * from it to fill the calibration form and draw both canvases.
 */
internal fun configJson(context: Context): JSONObject {
    val settings = DeviceSettings(context)
    // When credentials() returns null, deviceId, eventId, serverUrl and token are sent as empty
    // strings.
    val credentials = settings.credentials()
    // Line and zone are used without null checks. The page multiplies each coordinate by the
    // canvas size, so values from 0 to 1 span the frame; startX 0.25 on the 960-wide canvas lands
    // at x 240, and the IN direction is drawn 70 pixels per unit from the line's midpoint.
    val line = settings.countingLine()
    val zone = settings.detectionZone()
    // managementToken carries only the masked form. Line and zone values go out as JSON numbers;
    // the calibration form posts them back as query parameters, which updateCalibrationResponse
    // parses with toFloatOrNull.
    return JSONObject()
        .put("success", true)
        .put("deviceId", credentials?.deviceId ?: "")
        .put("eventId", credentials?.eventId ?: "")
        .put("serverUrl", credentials?.serverUrl ?: "")
        // Only the first and last four characters of the server token are exposed
        .put("token", credentials?.token?.let { "${it.take(4)}...${it.takeLast(4)}" } ?: "")
        .put("aiProfile", settings.aiProfile().id)
        .put("aiDetectionEnabled", settings.aiDetectionEnabled())
        .put("officialCountingEnabled", settings.officialCountingEnabled())
        .put("serverUpdateIntervalSeconds", settings.serverUpdateIntervalSeconds())
        .put("managementPort", settings.localManagementPort())
        .put("managementToken", settings.maskedLocalManagementToken())
        .put("line", JSONObject()
            .put("startX", line.startX)
            .put("startY", line.startY)
            .put("endX", line.endX)
            .put("endY", line.endY)
            .put("inDirectionX", line.inDirectionX)
            .put("inDirectionY", line.inDirectionY))
        .put("zone", JSONObject()
            .put("left", zone.left)
            .put("top", zone.top)
            .put("right", zone.right)
            .put("bottom", zone.bottom))
}

/**
 * Kotlin raw string: any dollar sign followed by a name or a brace is interpolated by Kotlin
 * before the page is served. So a JavaScript template literal such as ${x} added to the script
 * would be filled in on the server. The script's only placeholder is the token.
 */
internal fun consoleHtml(token: String): String = """
<!doctype html>
<html>
<head>
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title>SOZO Local Console</title>
  <style>
    *{box-sizing:border-box}body{font-family:system-ui,-apple-system,Segoe UI,sans-serif;margin:0;background:#eef3f6;color:#172026}
    header{background:#0b3d66;color:white;padding:14px 18px;display:flex;gap:16px;align-items:center;justify-content:space-between;flex-wrap:wrap}
    h1{margin:0;font-size:22px}h2{margin:0 0 10px;font-size:18px}h3{margin:0 0 8px;font-size:15px}
    main{padding:14px;display:grid;gap:12px;max-width:1180px;margin:0 auto}
    nav{display:flex;gap:8px;flex-wrap:wrap}
    nav button{background:#d8e7ef;color:#123;border:1px solid #b4c7d1;padding:9px 12px}
    nav button.active{background:#1565c0;color:white;border-color:#1565c0}
    .page{display:none}.page.active{display:grid;gap:12px}
    .grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(150px,1fr));gap:10px}
    .two{display:grid;grid-template-columns:repeat(auto-fit,minmax(280px,1fr));gap:12px}
    .card{background:white;border:1px solid #d3dde3;border-radius:8px;padding:14px}
    .metric span,.muted{display:block;color:#607d8b;font-size:13px}.metric strong{font-size:34px}
    button{border:0;background:#1565c0;color:white;border-radius:6px;padding:11px 13px;font-weight:700;margin:3px;cursor:pointer}
    button.danger{background:#b71c1c}button.warn{background:#455a64}button:disabled{opacity:.5;cursor:not-allowed}
    input{width:100%;padding:10px;border:1px solid #b8c7cf;border-radius:6px;font-size:15px}
    label{display:grid;gap:4px;font-size:13px;color:#455a64}code{word-break:break-all}
    table{width:100%;border-collapse:collapse}td{padding:6px;border-bottom:1px solid #e5ecef;vertical-align:top}
    canvas{width:100%;max-width:720px;aspect-ratio:16/9;background:#10202b;border-radius:8px;border:1px solid #8aa1ad}
    .formgrid{display:grid;grid-template-columns:repeat(auto-fit,minmax(130px,1fr));gap:8px}
    .status-ok{color:#1b7f3a}.status-warn{color:#b35a00}.status-bad{color:#b71c1c}
  </style>
</head>
<body>
  <header><h1>SOZO Local Console</h1><div id="state">Loading...</div></header>
  <main>
    <nav>
      <button class="active" data-page="dashboard" onclick="showPage('dashboard')">Dashboard</button>
      <button data-page="tracking" onclick="showPage('tracking')">Tracking</button>
      <button data-page="calibration" onclick="showPage('calibration')">Calibration</button>
      <button data-page="server" onclick="showPage('server')">Server</button>
      <button data-page="diagnostics" onclick="showPage('diagnostics')">Diagnostics</button>
    </nav>
    <section id="dashboard" class="page active">
      <div class="grid">
        <div class="card metric"><span>IN</span><strong id="inCount">0</strong></div>
        <div class="card metric"><span>OUT</span><strong id="outCount">0</strong></div>
        <div class="card metric"><span>OCC</span><strong id="occupancy">0</strong></div>
        <div class="card metric"><span>Sync</span><strong id="sync">-</strong></div>
      </div>
      <div class="card">
        <h2>Controls</h2>
        <button onclick="action('start-counter')">Start Counter</button>
        <button onclick="action('restart-counter')">Restart Counter</button>
        <button class="warn" onclick="action('reset-preview')">Reset Walk Test</button>
        <button class="danger" onclick="confirmResetCounts()">Reset Camera Count</button>
        <button class="danger" onclick="action('stop-counter')">Stop Counter</button>
        <div class="muted">Reset Camera Count clears this phone camera's IN, OUT, occupancy, local count events, and pending uploads.</div>
      </div>
      <div class="two">
        <div class="card"><h2>Appliance</h2><table id="applianceRows"></table></div>
        <div class="card"><h2>Link</h2><table id="linkRows"></table></div>
      </div>
    </section>
    <section id="tracking" class="page">
      <div class="two">
        <div class="card"><h2>Tracking Status</h2><table id="trackingRows"></table></div>
        <div class="card">
          <h2>Remote Preview</h2>
          <canvas id="previewCanvas" width="960" height="540"></canvas>
          <div class="muted">This preview shows count line, zone, direction, and live tracking metrics. Full live video streaming will need a WebRTC or MJPEG camera stream service.</div>
        </div>
      </div>
    </section>
    <section id="calibration" class="page">
      <div class="card">
        <h2>Calibration</h2>
        <canvas id="calibrationCanvas" width="960" height="540"></canvas>
        <div class="formgrid">
          <label>Line Start X<input id="lineStartX"></label>
          <label>Line Start Y<input id="lineStartY"></label>
          <label>Line End X<input id="lineEndX"></label>
          <label>Line End Y<input id="lineEndY"></label>
          <label>IN Direction X<input id="lineInDirectionX"></label>
          <label>IN Direction Y<input id="lineInDirectionY"></label>
          <label>Zone Left<input id="zoneLeft"></label>
          <label>Zone Top<input id="zoneTop"></label>
          <label>Zone Right<input id="zoneRight"></label>
          <label>Zone Bottom<input id="zoneBottom"></label>
        </div>
        <button onclick="presetLine('horizontal')">Horizontal Line</button>
        <button onclick="presetLine('vertical')">Vertical Line</button>
        <button onclick="presetZone('full')">Full Zone</button>
        <button onclick="presetZone('entrance')">Entrance Zone</button>
        <button onclick="saveCalibration()">Save Calibration</button>
      </div>
    </section>
    <section id="server" class="page">
      <div class="card">
        <h2>Server Update</h2>
        <label>Update frequency, seconds<input id="serverInterval"></label>
        <button onclick="setIntervalPreset(5)">5s</button>
        <button onclick="setIntervalPreset(10)">10s</button>
        <button onclick="setIntervalPreset(30)">30s</button>
        <button onclick="setIntervalPreset(60)">60s</button>
        <button onclick="saveServerInterval()">Save Frequency</button>
      </div>
      <div class="card"><h2>Config</h2><table id="config"></table></div>
    </section>
    <section id="diagnostics" class="page">
      <div class="card"><h2>Status JSON</h2><table id="status"></table></div>
    </section>
  </main>
  <script>
      const token = '$token';
      if (!token) {
        document.querySelector('main').innerHTML = `<section class="card"><h2>Admin token required</h2><p>Enter the token shown on the phone notification or setup screen.</p><input id="tokenInput" style="width:100%;box-sizing:border-box;padding:12px"><p><button onclick="location.search='?token='+encodeURIComponent(document.getElementById('tokenInput').value)">Open Console</button></p></section>`;
        throw new Error('token required');
      }
    let latestStatus = null;
    let latestConfig = null;
    async function api(path, opts) {
      const sep = path.includes('?') ? '&' : '?';
      const r = await fetch(path + sep + 'token=' + encodeURIComponent(token), opts);
      return await r.json();
    }
    function rows(obj){return Object.entries(obj).map(([k,v])=>'<tr><td>'+k+'</td><td><code>'+JSON.stringify(v)+'</code></td></tr>').join('')}
    function selectRows(obj, keys){return keys.map(k=>'<tr><td>'+k+'</td><td><code>'+JSON.stringify(obj[k])+'</code></td></tr>').join('')}
    function showPage(id){
      document.querySelectorAll('.page').forEach(p=>p.classList.toggle('active', p.id===id));
      document.querySelectorAll('nav button').forEach(b=>b.classList.toggle('active', b.dataset.page===id));
      drawPreview();
    }
    function setInputs(c){
      if(!c || !c.line || !c.zone) return;
      for (const [id,value] of Object.entries({
        lineStartX:c.line.startX,lineStartY:c.line.startY,lineEndX:c.line.endX,lineEndY:c.line.endY,
        lineInDirectionX:c.line.inDirectionX,lineInDirectionY:c.line.inDirectionY,
        zoneLeft:c.zone.left,zoneTop:c.zone.top,zoneRight:c.zone.right,zoneBottom:c.zone.bottom,
        serverInterval:c.serverUpdateIntervalSeconds
      })) {
        const el=document.getElementById(id);
        if(el && document.activeElement!==el) el.value=value;
      }
    }
    function drawOne(canvas){
      if(!canvas || !latestConfig) return;
      const ctx=canvas.getContext('2d'), w=canvas.width, h=canvas.height, c=latestConfig, s=latestStatus||{};
      ctx.clearRect(0,0,w,h);
      ctx.fillStyle='#10202b';ctx.fillRect(0,0,w,h);
      ctx.strokeStyle='#28414f';ctx.lineWidth=1;
      for(let i=1;i<4;i++){ctx.beginPath();ctx.moveTo(i*w/4,0);ctx.lineTo(i*w/4,h);ctx.stroke();ctx.beginPath();ctx.moveTo(0,i*h/4);ctx.lineTo(w,i*h/4);ctx.stroke();}
      const z=c.zone,l=c.line;
      ctx.strokeStyle='#00c2a8';ctx.lineWidth=4;ctx.strokeRect(z.left*w,z.top*h,(z.right-z.left)*w,(z.bottom-z.top)*h);
      const sx=l.startX*w,sy=l.startY*h,ex=l.endX*w,ey=l.endY*h;
      ctx.strokeStyle='#ffd54f';ctx.lineWidth=5;ctx.beginPath();ctx.moveTo(sx,sy);ctx.lineTo(ex,ey);ctx.stroke();
      ctx.fillStyle='#ff7043';ctx.beginPath();ctx.arc(sx,sy,10,0,Math.PI*2);ctx.fill();
      ctx.fillStyle='#66bb6a';ctx.beginPath();ctx.arc(ex,ey,10,0,Math.PI*2);ctx.fill();
      const mx=(sx+ex)/2,my=(sy+ey)/2,dx=l.inDirectionX*70,dy=l.inDirectionY*70;
      ctx.strokeStyle='#4fc3f7';ctx.lineWidth=4;ctx.beginPath();ctx.moveTo(mx,my);ctx.lineTo(mx+dx,my+dy);ctx.stroke();
      ctx.fillStyle='white';ctx.font='24px system-ui';ctx.fillText('IN direction',mx+dx+8,my+dy+8);
      ctx.fillStyle='#d8f5e6';ctx.font='22px system-ui';ctx.fillText('tracks '+(s.stableTracks||0)+'/'+(s.activeTracks||0)+'  fps '+Number(s.inferenceFps||0).toFixed(1),18,34);
    }
    function drawPreview(){drawOne(document.getElementById('previewCanvas'));drawOne(document.getElementById('calibrationCanvas'));}
    async function refresh(){
      const s = await api('/api/status');
      const c = await api('/api/config');
      latestStatus=s;latestConfig=c;
      document.getElementById('state').textContent = s.serviceRunning ? 'Counter running' : 'Counter stopped';
      inCount.textContent=s.inCount; outCount.textContent=s.outCount; occupancy.textContent=s.occupancy;
      sync.textContent=s.lastSyncOk ? 'OK' : 'Check';
      applianceRows.innerHTML=selectRows(s,['serviceRunning','cameraBound','countingArmed','screenOffReady','batteryPercent','batteryTemperatureC','storageFreeMb','lastError']);
      linkRows.innerHTML=selectRows({...c,...s},['serverUrl','eventId','deviceId','serverUpdateIntervalSeconds','pendingUploads','lastSyncOk']);
      trackingRows.innerHTML=selectRows(s,['trackingHealthStatus','trackingHealthMessage','inferenceFps','activeTracks','stableTracks','cameraBound']);
      status.innerHTML=rows(s); config.innerHTML=rows(c);
      setInputs(c);drawPreview();
    }
    async function action(name){ const r=await api('/api/action?name='+encodeURIComponent(name), {method:'POST'}); if(!r.success) alert(r.error||'Action failed'); setTimeout(refresh, 800); }
    function confirmResetCounts(){ if(confirm('Reset this camera count and clear pending local uploads?')) action('reset-counts'); }
    function setIntervalPreset(v){serverInterval.value=v;}
    async function saveServerInterval(){ const r=await api('/api/settings/server-interval?seconds='+encodeURIComponent(serverInterval.value), {method:'POST'}); if(!r.success) alert(r.error||'Save failed'); refresh(); }
    function presetLine(kind){
      if(kind==='horizontal'){lineStartX.value='0.25';lineStartY.value='0.50';lineEndX.value='0.75';lineEndY.value='0.50';lineInDirectionX.value='0';lineInDirectionY.value='1';}
      if(kind==='vertical'){lineStartX.value='0.50';lineStartY.value='0.25';lineEndX.value='0.50';lineEndY.value='0.75';lineInDirectionX.value='1';lineInDirectionY.value='0';}
      saveDraftToLatest();drawPreview();
    }
    function presetZone(kind){
      if(kind==='full'){zoneLeft.value='0';zoneTop.value='0';zoneRight.value='1';zoneBottom.value='1';}
      if(kind==='entrance'){zoneLeft.value='0.10';zoneTop.value='0.20';zoneRight.value='0.90';zoneBottom.value='0.80';}
      saveDraftToLatest();drawPreview();
    }
    function saveDraftToLatest(){
      if(!latestConfig) return;
      latestConfig.line={startX:+lineStartX.value,startY:+lineStartY.value,endX:+lineEndX.value,endY:+lineEndY.value,inDirectionX:+lineInDirectionX.value,inDirectionY:+lineInDirectionY.value};
      latestConfig.zone={left:+zoneLeft.value,top:+zoneTop.value,right:+zoneRight.value,bottom:+zoneBottom.value};
    }
    async function saveCalibration(){
      const params=new URLSearchParams({lineStartX:lineStartX.value,lineStartY:lineStartY.value,lineEndX:lineEndX.value,lineEndY:lineEndY.value,lineInDirectionX:lineInDirectionX.value,lineInDirectionY:lineInDirectionY.value,zoneLeft:zoneLeft.value,zoneTop:zoneTop.value,zoneRight:zoneRight.value,zoneBottom:zoneBottom.value});
      const r=await api('/api/calibration?'+params.toString(), {method:'POST'}); if(!r.success) alert(r.error||'Save failed'); setTimeout(refresh,800);
    }
    ['lineStartX','lineStartY','lineEndX','lineEndY','lineInDirectionX','lineInDirectionY','zoneLeft','zoneTop','zoneRight','zoneBottom'].forEach(id=>setTimeout(()=>{const el=document.getElementById(id);if(el)el.addEventListener('input',()=>{saveDraftToLatest();drawPreview();});},0));
    refresh(); setInterval(refresh, 3000);
  </script>
</body>
</html>
""".trimIndent()
