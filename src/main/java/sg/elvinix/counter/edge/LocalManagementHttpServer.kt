/*
 * Runs a minimal HTTP/1.1 server on a fixed port that serves the local console page and a
 * token-checked JSON API for reading device status and config and for driving the counter service.
 * start() opens the listening socket on a pooled thread and hands each accepted connection to
 * handle(). handle() parses the request line, headers and query string, checks the token, routes
 * by method and path, and writes one response before the socket closes. Action and settings routes
 * write through DeviceSettings, LocalEventStore and RuntimeStatusStore, and start or stop
 * EdgeCounterService with Intents. The running flag, socket and executor are shared between
 * start(), stop() and the accept loop.
 */
package sg.elvinix.counter.edge

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * LocalManagementService creates this in onCreate with the configured port and calls stop() in
 * onDestroy.
 */
internal class LocalManagementHttpServer(
    context: Context,
    private val port: Int
) {
    /**
     * Every settings object, store and Intent below is built from this application context, not
     * from the context passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Keeps start() from running twice and is the accept loop's condition; stop() clears it before
     * closing the socket, so onFailure can tell a shutdown from a real failure.
     */
    private val running = AtomicBoolean(false)
    private var executor: ExecutorService? = null
    /**
     * Assigned on the accept thread once the port is bound; stop() closes it to unblock accept().
     */
    private var serverSocket: ServerSocket? = null

    fun start() {
        // A second start() while running returns at once; after stop() or a failed bind the flag
        // is false again, and start() builds a new pool.
        if (!running.compareAndSet(false, true)) return
        executor = Executors.newCachedThreadPool()
        executor?.execute {
            runCatching {
                // use closes the listening socket whenever the loop or an exception leaves the
                // block.
                ServerSocket(port).use { socket ->
                    serverSocket = socket
                    while (running.get()) {
                        // Blocks until a client connects; closing the socket from stop() makes it
                        // throw, which ends the loop through onFailure.
                        val client = socket.accept()
                        // Each client is handled on its own pooled thread, so a slow client does
                        // not hold up accept(). A client that stalls for 10 s or hangs up early
                        // ends only its own connection.
                        client.soTimeout = 10_000
                        // The per-request runCatching drops any error from one client, so it never
                        // reaches the accept loop.
                        executor?.execute { runCatching { handle(client) } }
                    }
                }
            }.onFailure {
                // stop() closing the socket ends accept() and is no failure. Otherwise the server
                // is marked stopped, so a later start() can try again. The failure is recorded
                // with the exception message, or with the class name when the message is null.
                if (!running.getAndSet(false)) return@onFailure
                RuntimeStatusStore(appContext).markStartBlocked("Local console failed: ${it.message ?: it.javaClass.simpleName}")
            }
        }
    }

    fun stop() {
        // The flag is cleared before the socket is closed, so the exception that close() causes in
        // accept() is treated as a shutdown and not recorded.
        running.set(false)
        runCatching { serverSocket?.close() }
        // shutdownNow rejects new tasks and interrupts running ones; a later start() creates a
        // fresh pool.
        executor?.shutdownNow()
        executor = null
    }

    /**
     * Reads only the request line and headers, never a body, so every input to the API routes
     * arrives in the query string.
     */
    private fun handle(socket: Socket) {
        socket.use { client ->
            val reader = BufferedReader(InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))
            // A client that closes before sending a line yields null and gets no response.
            val requestLine = reader.readLine() ?: return
            val headers = mutableMapOf<String, String>()
            var line = reader.readLine()
            // Headers end at the first blank line or at end of stream.
            while (!line.isNullOrBlank()) {
                val separator = line.indexOf(':')
                // Lines with no colon, or one at position 0, are skipped; names are lowercased so
                // lookups ignore case, and a repeated header keeps its last value.
                if (separator > 0) {
                    headers[line.substring(0, separator).trim().lowercase(Locale.US)] =
                        line.substring(separator + 1).trim()
                }
                line = reader.readLine()
            }
            // For "GET /api/status?token=abc HTTP/1.1" this gives method GET, path /api/status and
            // query {token=abc}.
            val parts = requestLine.split(" ")
            // A request line without a target closes the connection with no response.
            if (parts.size < 2) return
            val method = parts[0].uppercase(Locale.US)
            val target = parts[1]
            val path = target.substringBefore('?')
            // The empty default makes a target without '?' parse to an empty map.
            val query = parseQuery(target.substringAfter('?', ""))
            val authed = authorized(headers, query)
            // The console page itself is served without a token; every API route requires one.
            val response = when {
                // Only the path is checked here, so any method on / gets the page.
                path == "/" -> htmlResponse(consoleHtml(consoleToken(query)))
                // The token is checked before routing, so a request with a bad token gets 401 even
                // on a path that would otherwise be 404.
                !authed -> jsonResponse(
                    status = 401,
                    body = JSONObject().put("success", false).put("error", "Unauthorized")
                )
                // Routes match method and path exactly; the right path with the wrong method falls
                // through to 404.
                method == "GET" && path == "/api/status" -> jsonResponse(200, statusJson(appContext))
                method == "GET" && path == "/api/config" -> jsonResponse(200, configJson(appContext))
                method == "POST" && path == "/api/action" -> actionResponse(query)
                method == "POST" && path == "/api/settings/server-interval" -> updateServerIntervalResponse(query)
                method == "POST" && path == "/api/calibration" -> updateCalibrationResponse(query)
                else -> jsonResponse(
                    status = 404,
                    body = JSONObject().put("success", false).put("error", "Not found")
                )
            }
            // Written inside use, so the socket closes right after the flush.
            writeResponse(client, response)
        }
    }

    /**
     * Echoes the supplied token into the page only when it matches the stored one; otherwise the
     * page gets an empty token and its script shows the token prompt instead of calling the API.
     */
    private fun consoleToken(query: Map<String, String>): String {
        val supplied = query["token"].orEmpty()
        return if (supplied == DeviceSettings(appContext).localManagementToken()) supplied else ""
    }

    private fun authorized(headers: Map<String, String>, query: Map<String, String>): Boolean {
        val token = DeviceSettings(appContext).localManagementToken()
        // The header takes precedence over the query parameter when both are sent.
        val supplied = headers["x-sozo-admin-token"] ?: query["token"].orEmpty()
        return supplied == token
    }

    /**
     * A missing or unknown name gives 400. Each branch answers as soon as its Intent is sent, so
     * the service's own work runs after the response is built.
     */
    private fun actionResponse(query: Map<String, String>): HttpResponse {
        return when (query["name"].orEmpty()) {
            "reset-preview" -> {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, EdgeCounterService::class.java)
                        .setAction(EdgeCounterService.ACTION_RESET_PREVIEW_COUNTS)
                )
                jsonResponse(
                    status = 200,
                    body = JSONObject().put("success", true).put("message", "Preview counters reset")
                )
            }
            "restart-counter", "start-counter" -> {
                // Both names stop the service before starting it, so start-counter on a running
                // service also restarts it.
                appContext.stopService(Intent(appContext, EdgeCounterService::class.java))
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, EdgeCounterService::class.java)
                )
                jsonResponse(
                    status = 200,
                    body = JSONObject().put("success", true).put("message", "Counter service restarted")
                )
            }
            "reset-counts" -> {
                // The service is stopped before the stored counts are cleared and started again
                // afterwards, so the clear and the status reset happen while it is not running.
                appContext.stopService(Intent(appContext, EdgeCounterService::class.java))
                LocalEventStore(appContext).clearCounts()
                val settings = DeviceSettings(appContext)
                // The reset time is recorded in settings and then read back, so the status store
                // gets the same value.
                settings.markCommissioningReset()
                RuntimeStatusStore(appContext).resetLocalCounts(settings.commissioningResetAt())
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, EdgeCounterService::class.java)
                )
                jsonResponse(
                    status = 200,
                    body = JSONObject().put("success", true).put("message", "Camera counts reset")
                )
            }
            "stop-counter" -> {
                // This is the only branch that marks the status store as stopped.
                appContext.stopService(Intent(appContext, EdgeCounterService::class.java))
                RuntimeStatusStore(appContext).markStopped()
                jsonResponse(
                    status = 200,
                    body = JSONObject().put("success", true).put("message", "Counter service stopped")
                )
            }
            else -> jsonResponse(
                status = 400,
                body = JSONObject().put("success", false).put("error", "Unknown action")
            )
        }
    }

    private fun updateServerIntervalResponse(query: Map<String, String>): HttpResponse {
        // An absent or non-integer value gives 400; any integer, including zero or a negative one,
        // is passed on to saveServerUpdateIntervalSeconds.
        val seconds = query["seconds"]?.toIntOrNull()
        if (seconds == null) {
            return jsonResponse(
                status = 400,
                body = JSONObject().put("success", false).put("error", "seconds is required")
            )
        }
        val settings = DeviceSettings(appContext)
        settings.saveServerUpdateIntervalSeconds(seconds)
        // The response reports the value read back from settings, not the raw input, so it shows
        // whatever the save stored.
        return jsonResponse(
            status = 200,
            body = JSONObject()
                .put("success", true)
                .put("serverUpdateIntervalSeconds", settings.serverUpdateIntervalSeconds())
        )
    }

    private fun floatParam(query: Map<String, String>, name: String): Float? = query[name]?.toFloatOrNull()

    /**
     * All ten values must parse as floats. The first one missing or unparseable, in the order
     * below, returns 400 naming it, and nothing is saved.
     */
    private fun updateCalibrationResponse(query: Map<String, String>): HttpResponse {
        val lineStartX = floatParam(query, "lineStartX") ?: return missingParam("lineStartX")
        val lineStartY = floatParam(query, "lineStartY") ?: return missingParam("lineStartY")
        val lineEndX = floatParam(query, "lineEndX") ?: return missingParam("lineEndX")
        val lineEndY = floatParam(query, "lineEndY") ?: return missingParam("lineEndY")
        val lineInDirectionX = floatParam(query, "lineInDirectionX") ?: return missingParam("lineInDirectionX")
        val lineInDirectionY = floatParam(query, "lineInDirectionY") ?: return missingParam("lineInDirectionY")
        val zoneLeft = floatParam(query, "zoneLeft") ?: return missingParam("zoneLeft")
        val zoneTop = floatParam(query, "zoneTop") ?: return missingParam("zoneTop")
        val zoneRight = floatParam(query, "zoneRight") ?: return missingParam("zoneRight")
        val zoneBottom = floatParam(query, "zoneBottom") ?: return missingParam("zoneBottom")

        // The line and zone ids are fixed; only the coordinates come from the request.
        val line = CountingLine(
            id = "default-line",
            zoneId = "main-entry",
            startX = lineStartX,
            startY = lineStartY,
            endX = lineEndX,
            endY = lineEndY,
            inDirectionX = lineInDirectionX,
            inDirectionY = lineInDirectionY
        )
        val zone = DetectionZone(
            id = "main-zone",
            left = zoneLeft,
            top = zoneTop,
            right = zoneRight,
            bottom = zoneBottom
        )
        DeviceSettings(appContext).saveCalibration(line, zone)
        // After saving, the service is sent a start command; unlike restart-counter, it is not
        // stopped first.
        ContextCompat.startForegroundService(
            appContext,
            Intent(appContext, EdgeCounterService::class.java)
        )
        return jsonResponse(
            status = 200,
            body = JSONObject().put("success", true).put("message", "Calibration saved")
        )
    }

    private fun missingParam(name: String): HttpResponse {
        return jsonResponse(
            status = 400,
            body = JSONObject().put("success", false).put("error", "$name is required")
        )
    }

    private fun writeResponse(socket: Socket, response: HttpResponse) {
        val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
        writer.write("HTTP/1.1 ${response.status} ${reason(response.status)}\r\n")
        writer.write("Content-Type: ${response.contentType}; charset=utf-8\r\n")
        writer.write("Cache-Control: no-store\r\n")
        writer.write("Connection: close\r\n")
        // Content-Length counts UTF-8 bytes, not characters, so a body with non-ASCII text is
        // sized correctly.
        writer.write("Content-Length: ${response.body.toByteArray(StandardCharsets.UTF_8).size}\r\n")
        writer.write("\r\n")
        writer.write(response.body)
        writer.flush()
    }

    /**
     * Supplies the status line's reason phrase; each of the four statuses this class sends has its
     * own entry.
     */
    private fun reason(status: Int): String = when (status) {
        200 -> "OK"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        404 -> "Not Found"
        else -> "OK"
    }
}
