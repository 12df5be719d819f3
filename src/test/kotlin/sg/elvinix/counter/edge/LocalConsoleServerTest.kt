/*
 * Drives the local management console from end to end. The service is created through Robolectric
 * and listens on a TCP port read from preferences. Each test sends raw HTTP/1.1 requests over a
 * socket and splits the status line, headers and body by hand. Assertions then check three
 * effects: the JSON or HTML reply, the service starts and stops the console asked the application
 * for (read from the shadow application), and what it wrote to DeviceSettings, LocalEventStore and
 * RuntimeStatusStore. startConsole runs before each test so the port and admin token are in place
 * when the service is created, and stopConsole destroys the service afterwards.
 */
package sg.elvinix.counter.edge

import android.app.Application
import android.app.Notification
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The local console started as Android starts LocalManagementService, asked over a real socket. */
@RunWith(RobolectricTestRunner::class)
class LocalConsoleServerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Admin token stored for the console. Its masked form, checked below, keeps the first four and
     * last four characters with three dots between.
     */
    private val token = "0123456789abcdefADMIN"
    private var port = 0
    private lateinit var controller: ServiceController<LocalManagementService>

    /**
     * bodyBytes counts encoded bytes so it can be compared with Content-Length. It differs from
     * body.length once the body has non-ASCII characters.
     */
    private class Reply(val status: Int, val head: String, val body: String, val bodyBytes: Int) {
        fun json() = JSONObject(body)
    }

    @Before
    fun startConsole() {
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // console can bind that port.
        port = ServerSocket(0).use { it.localPort }
        // The port and token are committed before the service is created, so it starts with them.
        app.getSharedPreferences("sozo-device", Context.MODE_PRIVATE).edit()
            .putInt("localManagementPort", port)
            .putString("localManagementToken", token)
            .commit()
        controller = Robolectric.buildService(LocalManagementService::class.java).create()
        val deadline = System.currentTimeMillis() + 5000
        // Tries to connect for up to 5 s, because listening may begin after create returns.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "console did not listen on $port" }
            Thread.sleep(20)
        }
        // Clears the starts recorded during create, so startedServices in each test sees only what
        // its own requests caused.
        shadowOf(app).clearStartedServices()
    }

    @After
    fun stopConsole() {
        controller.destroy()
    }

    /**
     * Sends one request with no body and reads until the server closes the socket, so the console
     * must close the connection after each reply. The 5 s soTimeout makes a hung read fail instead
     * of blocking the test.
     */
    private fun send(method: String, target: String, headerToken: String? = token): Reply =
        Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 5000
            val request = buildString {
                append("$method $target HTTP/1.1\r\nHost: 127.0.0.1\r\n")
                // A null headerToken leaves out the admin header, so tokens in the query string
                // can be tested on their own.
                if (headerToken != null) append("X-Sozo-Admin-Token: $headerToken\r\n")
                append("\r\n")
            }
            socket.getOutputStream().apply { write(request.toByteArray()); flush() }
            val raw = socket.getInputStream().readBytes()
            // ISO-8859-1 maps each byte to one char, so the index found in the string is also the
            // byte offset of the blank line that ends the headers.
            val split = String(raw, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n")
            val head = String(raw, 0, split, StandardCharsets.ISO_8859_1)
            val body = raw.copyOfRange(split + 4, raw.size)
            // The status code is the second space-separated word of the status line, for example
            // 200 in "HTTP/1.1 200 ...".
            Reply(head.substringAfter(' ').substringBefore(' ').toInt(), head, String(body, StandardCharsets.UTF_8), body.size)
        }

    /**
     * Removes the recorded start intents from the shadow's queue, so a second call returns only
     * starts made since the first.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun consoleReportsStatusAndSavesCalibrationReadBackFromConfig() {
        val notification = shadowOf(controller.get()).lastForegroundNotification
        val masked = DeviceSettings(app).maskedLocalManagementToken()
        // The foreground notification shows the port and only the masked token.
        assertEquals("Port $port token $masked", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("0123...DMIN", masked)

        // A non-ASCII error must come back intact in UTF-8, which is why bodyBytes is larger than
        // body.length.
        RuntimeStatusStore(app).markStartBlocked("Caméra absente")
        val status = send("GET", "/api/status")
        assertEquals(200, status.status)
        assertTrue(status.head, status.head.contains("Content-Type: application/json; charset=utf-8"))
        assertTrue(status.head, status.head.contains("Content-Length: ${status.bodyBytes}"))
        assertTrue(status.bodyBytes > status.body.length)
        assertEquals("Caméra absente", status.json().getString("lastError"))
        // A blocked start reads as not running, with the camera-off health status.
        assertFalse(status.json().getBoolean("serviceRunning"))
        assertEquals("camera-off", status.json().getString("trackingHealthStatus"))

        val saved = send(
            "POST",
            "/api/calibration?lineStartX=0.1&lineStartY=0.6&lineEndX=0.9&lineEndY=0.6&lineInDirectionX=0" +
                "&lineInDirectionY=-1&zoneLeft=0.2&zoneTop=0.3&zoneRight=0.8&zoneBottom=0.9",
        )
        assertEquals(200, saved.status)
        assertEquals("Calibration saved", saved.json().getString("message"))
        // Saving calibration also starts EdgeCounterService, exactly once.
        assertEquals(EdgeCounterService::class.java.name, startedServices().single().component!!.className)

        // Credentials are saved after the calibration. Reading the config back shows the line and
        // zone survived the save.
        DeviceSettings(app).save(DeviceCredentials("http://127.0.0.1:9", "gate-1", "abcd-server-token-wxyz", "ev-1"))
        val config = send("GET", "/api/config").json()
        val line = config.getJSONObject("line")
        val zone = config.getJSONObject("zone")
        // Values are rounded to two decimals so any float-to-double rounding in the stored values
        // does not fail the comparison.
        assertEquals(listOf(0.1, 0.6, 0.9, 0.6, 0.0, -1.0), listOf("startX", "startY", "endX", "endY", "inDirectionX", "inDirectionY").map { line.getDouble(it) }.map { Math.round(it * 100) / 100.0 })
        assertEquals(listOf(0.2, 0.3, 0.8, 0.9), listOf("left", "top", "right", "bottom").map { zone.getDouble(it) }.map { Math.round(it * 100) / 100.0 })
        // The server token and the management token are both masked to their first and last four
        // characters.
        assertEquals("abcd...wxyz", config.getString("token"))
        assertEquals(masked, config.getString("managementToken"))
        assertEquals(port, config.getInt("managementPort"))
        assertEquals("gate-1", config.getString("deviceId"))

        // Stopping the console is no failure: the status stays as it found it.
        controller.destroy()
        // Gives the console time to finish stopping before the status is read back.
        Thread.sleep(500)
        assertEquals("Caméra absente", RuntimeStatusStore(app).read().lastError)
    }

    @Test
    fun pageCarriesOnlyTheStoredTokenAndApiNeedsTheTokenWithHeaderFirst() {
        // The page is served without the admin header. The query token is placed in the page
        // script only when it matches the stored one.
        val page = send("GET", "/?token=$token", headerToken = null)
        assertEquals(200, page.status)
        assertTrue(page.head.contains("Content-Type: text/html; charset=utf-8"))
        assertTrue(page.body.contains("SOZO Local Console"))
        assertTrue(page.body.contains("const token = '$token';"))
        val wrongPage = send("GET", "/?token=guess", headerToken = null)
        assertEquals(200, wrongPage.status)
        // A wrong token still gets the page, but with an empty token, and the guessed value is not
        // echoed back.
        assertTrue(wrongPage.body.contains("const token = '';"))
        assertFalse(wrongPage.body.contains("guess"))

        // The API needs a token: with none the reply is 401, a wrong header gives an Unauthorized
        // error, and a correct query token is accepted when no header is sent.
        assertEquals(401, send("GET", "/api/status", headerToken = null).status)
        assertEquals("Unauthorized", send("GET", "/api/config", headerToken = "wrong").json().getString("error"))
        assertEquals(401, send("POST", "/api/action?name=stop-counter&token=wrong", headerToken = null).status)
        assertEquals(200, send("GET", "/api/config?token=$token", headerToken = null).status)
        // The header wins over the query token, both ways.
        assertEquals(401, send("GET", "/api/status?token=$token", headerToken = "wrong").status)
        assertEquals(200, send("GET", "/api/status?token=wrong", headerToken = token).status)
        // Nothing ran for the refused requests.
        assertTrue(startedServices().isEmpty())
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun actionsAskTheHostForTheCounterAndUpdateTheStores() {
        val counter = EdgeCounterService::class.java.name

        // reset-preview sends the reset action intent to the counter service instead of restarting
        // it.
        assertEquals("Preview counters reset", send("POST", "/api/action?name=reset-preview").json().getString("message"))
        val preview = startedServices().single()
        assertEquals(counter, preview.component!!.className)
        assertEquals("sg.elvinix.counter.edge.action.RESET_PREVIEW_COUNTS", preview.action)

        // start-counter and restart-counter each stop the counter and then start it once.
        for (name in listOf("start-counter", "restart-counter")) {
            assertEquals(200, send("POST", "/api/action?name=$name").status)
            assertEquals(counter, shadowOf(app).nextStoppedService.component!!.className)
            assertEquals(listOf(counter), startedServices().map { it.component!!.className })
        }

        // The saved totals give reset-counts something to clear. The reset also restarts the
        // counter and stamps commissioningResetAt in both DeviceSettings and the status store.
        LocalEventStore(app).saveTotals(listOf(CountTotals("main-entry", "Main", 3, 5, 2)))
        assertEquals("Camera counts reset", send("POST", "/api/action?name=reset-counts").json().getString("message"))
        assertEquals(counter, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(listOf(counter), startedServices().map { it.component!!.className })
        assertTrue(LocalEventStore(app).loadTotals().isEmpty())
        val resetAt = DeviceSettings(app).commissioningResetAt()
        assertTrue(resetAt.isNotBlank())
        assertEquals(resetAt, RuntimeStatusStore(app).read().commissioningResetAt)

        // After a blocked status, stop-counter stops the counter without starting it again and
        // replaces the health message with the stopped text.
        RuntimeStatusStore(app).markStartBlocked("blocked")
        assertEquals("Counter service stopped", send("POST", "/api/action?name=stop-counter").json().getString("message"))
        assertEquals(counter, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(startedServices().isEmpty())
        assertEquals("Camera service stopped", RuntimeStatusStore(app).read().trackingHealthMessage)

        // An unknown or missing action name gives 400 and touches no service.
        val unknown = send("POST", "/api/action?name=reboot")
        assertEquals(400, unknown.status)
        assertEquals("Unknown action", unknown.json().getString("error"))
        assertEquals(400, send("POST", "/api/action").status)
        assertTrue(startedServices().isEmpty())
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun intervalAndCalibrationRejectBadInputAndUnknownRoutesGive404() {
        // 1000 seconds is clamped to the maximum instead of being rejected.
        val clamped = send("POST", "/api/settings/server-interval?seconds=1000")
        assertEquals(200, clamped.status)
        assertEquals(DeviceSettings.MAX_SERVER_UPDATE_INTERVAL_SECONDS, clamped.json().getInt("serverUpdateIntervalSeconds"))
        assertEquals(15, send("POST", "/api/settings/server-interval?seconds=15").json().getInt("serverUpdateIntervalSeconds"))
        // A missing value and a non-numeric value give the same error and leave the 15-second
        // value saved just before.
        for (target in listOf("/api/settings/server-interval", "/api/settings/server-interval?seconds=ten")) {
            val bad = send("POST", target)
            assertEquals(400, bad.status)
            assertEquals("seconds is required", bad.json().getString("error"))
        }
        assertEquals(15, DeviceSettings(app).serverUpdateIntervalSeconds())

        val before = DeviceSettings(app).countingLine()
        // The error names lineInDirectionY, whose value x is not a number, rather than the missing
        // zoneBottom, so a non-numeric value counts as missing and the earlier field is reported
        // first.
        val missing = send(
            "POST",
            "/api/calibration?lineStartX=0.1&lineStartY=0.6&lineEndX=0.9&lineEndY=0.6&lineInDirectionX=0" +
                "&lineInDirectionY=x&zoneLeft=0.2&zoneTop=0.3&zoneRight=0.8",
        )
        assertEquals(400, missing.status)
        assertEquals("lineInDirectionY is required", missing.json().getString("error"))
        // Once the direction is valid, the missing zoneBottom is the field reported.
        assertEquals("zoneBottom is required", send("POST", "/api/calibration?lineStartX=0.1&lineStartY=0.6&lineEndX=0.9&lineEndY=0.6&lineInDirectionX=0&lineInDirectionY=1&zoneLeft=0.2&zoneTop=0.3&zoneRight=0.8").json().getString("error"))
        // Rejected calibrations leave the counting line unchanged and start no service.
        assertEquals(before, DeviceSettings(app).countingLine())
        assertTrue(startedServices().isEmpty())

        // An unknown path, a wrong method on a known path, a GET of an action and a trailing slash
        // all give 404 with a JSON body whose Content-Length matches its bytes.
        for ((method, target) in listOf("GET" to "/api/nothing", "POST" to "/api/status", "GET" to "/api/action?name=stop-counter", "GET" to "/api/status/")) {
            val reply = send(method, target)
            assertEquals("$method $target", 404, reply.status)
            assertEquals("Not found", reply.json().getString("error"))
            assertTrue(reply.head.contains("Content-Length: ${reply.bodyBytes}"))
        }
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun parseQueryEdgeCases() {
        assertEquals(emptyMap<String, String>(), parseQuery(""))
        assertEquals(emptyMap<String, String>(), parseQuery("  "))
        // A pair without '=' and a pair with an empty key are both dropped.
        assertEquals(mapOf("a" to "1"), parseQuery("flag&a=1&=x"))
        // Only the first '=' splits the key from the value.
        assertEquals(mapOf("a" to "b=c"), parseQuery("a=b=c"))
        // For a repeated key the last value wins, and an empty value is kept.
        assertEquals(mapOf("a" to "2"), parseQuery("a=1&a=2"))
        assertEquals(mapOf("a" to "", "b" to "2"), parseQuery("a=&b=2"))
        // Decoding happens after splitting, so an encoded & or = stays inside its value. '+'
        // becomes a space while %2B stays a plus, and keys are decoded too.
        assertEquals(mapOf("t" to "x&y=z", "s" to "a b+c", " " to "x"), parseQuery("t=x%26y%3Dz&s=a+b%2Bc&%20=x"))
        // Percent escapes are decoded as UTF-8 bytes.
        assertEquals(mapOf("é" to "ü"), parseQuery("%C3%A9=%C3%BC"))
        // A malformed escape throws IllegalArgumentException instead of being passed through.
        assertTrue(runCatching { parseQuery("a=%zz") }.exceptionOrNull() is IllegalArgumentException)
    }
}
