package sg.elvinix.counter.edge

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the program with Robolectric as its host, and does the host's part only: launches
 * MainActivity, creates and starts (or destroys) each service the app asks Android to start (or
 * stop), keeps the main looper turning, and writes a PNG of each setup page. With -Dstart.input=FILE
 * it also does the touch screen's and a restart's part, one line of FILE at a time (see the README).
 * With -Dstart.frames=DIR the host has a camera, the stand-in that shows DIR's pictures, and answers the app's
 * permission request as a user who allows it.
 * Not part of the test run; the README's start command runs it with -Dtest=ProgramStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w400dp-h860dp-xhdpi",
    shadows = [ShadowProcessCameraProvider::class, ShadowStandInImageAnalysis::class, ShadowJpegYuvImage::class],
)
class ProgramStart {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private val roots = mutableListOf<ViewRootForTest>()
    private lateinit var activity: MainActivity
    private lateinit var decor: View
    private var answered: Any? = null
    private lateinit var screens: File

    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "30").toLong()
        val input = System.getProperty("start.input")?.let(::File)
        screens = File(System.getProperty("start.screens", "target/screens"))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        System.getProperty("start.frames")?.let { folder ->
            CameraStandIn.frames = File(folder).absoluteFile
            // CameraX checks the reported camera features against the cameras it finds, none here, so it starts
            // before the package manager reports the camera that the stand-in is.
            val cameraX = ProcessCameraProvider.getInstance(app)
            while (!cameraX.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        }
        if (!File(app.filesDir, "yolo11n.onnx").exists()) TinyYoloOnnxModel.install(app, size = 384, grid = 16)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        decor = activity.window.decorView
        host()
        val settings = DeviceSettings(app)
        println("Local console: http://127.0.0.1:${settings.localManagementPort()}/ token ${settings.localManagementToken()}")
        val start = System.currentTimeMillis()
        var shot = false
        var done = 0
        while (System.currentTimeMillis() - start < seconds * 1000) {
            turn()
            // The screen's refresh reads on IO threads; after a few turns the pages show the status.
            if (!shot && System.currentTimeMillis() - start >= 3000) shot = writeScreens()
            // Whole lines only, so a line being appended waits for its newline.
            if (shot && input?.exists() == true) input.readText().split('\n').dropLast(1).drop(done).forEach { done++; perform(it.trim()) }
        }
        if (!shot) writeScreens()
        services.values.forEach { it.destroy() }
    }

    private fun writeScreens(): Boolean {
        OperatorPage.entries.forEach { page ->
            tap(page.label)
            repeat(10) { turn() }
            shot(File(screens, "${page.ordinal + 1}-${page.name.lowercase()}.png"))
        }
        return true
    }

    /** One input line, as the touch screen or a restart would give it. */
    private fun perform(line: String) {
        if (line.isBlank()) return
        println("Input: $line")
        val rest = line.substringAfter(' ', "")
        runCatching {
            when (line.substringBefore(' ')) {
                "tap" -> tap(rest)
                "type" -> type(rest)
                "drag" -> rest.split(' ').filter { it.isNotBlank() }.map { it.toFloat() }.let {
                    require(it.size == 4) { "drag needs X1 Y1 X2 Y2" }
                    drag(it[0], it[1], it[2], it[3])
                }
                "wait" -> repeat((rest.toDouble() * 10).toInt()) { turn() }
                "shot" -> shot(File(screens, "${rest.ifBlank { error("shot needs a NAME") }}.png"))
                "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
                else -> error("unknown word")
            }
            // The screen's actions finish on IO threads, and it refreshes every second.
            repeat(12) { turn() }
        }.onSuccess { println("Status: ${status()}") }.onFailure { println("Not done: ${it.message ?: it.javaClass.simpleName}") }
    }

    private fun turn() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
        host()
    }

    /** Android's part for the services, every turn: stops first, so a stop followed by a start restarts. */
    private fun host() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()?.also { println("Host: stopped ${intent.component!!.shortClassName}") }
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services[name]
                ?: Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
                    .also { services[name] = it }
            controller.withIntent(intent).startCommand(0, ++startId)
            println("Host: started ${intent.component!!.shortClassName} ${intent.action.orEmpty()}")
        }
        // The user allows what the app asks for (the camera among it).
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: return
        answered = request
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        println("Host: allowed ${request.requestedPermissions.joinToString()}")
    }

    /** The screen and any dialog over it. */
    private fun shot(file: File) {
        file.parentFile.mkdirs()
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).also { decor.draw(it) }
        // A dialog's window sits centred over the dimmed screen, as Android places it.
        windows().map { it.view.rootView }.filter { it != decor }.forEach { dialog ->
            canvas.drawColor(0x80000000.toInt())
            canvas.save()
            canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${file.absolutePath}")
    }

    private fun tap(text: String) {
        val found = nodes().filter { SemanticsActions.OnClick in it.config && text in it.texts() }
        val node = found.firstOrNull { SemanticsProperties.Disabled !in it.config }
            ?: error(if (found.isEmpty()) "no control shows \"$text\"" else "\"$text\" is disabled")
        scrollTo(node)
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The field's label starts [rest]; the text after it replaces the field's text. */
    private fun type(rest: String) {
        val (node, label) = nodes().filter { SemanticsActions.SetText in it.config }
            .firstNotNullOfOrNull { n -> n.texts().firstOrNull { rest == it || rest.startsWith("$it ") }?.let { n to it } }
            ?: error("no field's label starts \"$rest\"")
        scrollTo(node)
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(rest.removePrefix(label).trim()))
    }

    /** One finger from (x1, y1) to (x2, y2), in dp from the screen's top left. */
    private fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
        val density = app.resources.displayMetrics.density
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, f: Float) {
            val x = (x1 + (x2 - x1) * f) * density
            val y = (y1 + (y2 - y1) * f) * density
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { decor.dispatchTouchEvent(it) }.recycle()
            turn()
        }
        send(MotionEvent.ACTION_DOWN, 0f)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, it / 10f) }
        send(MotionEvent.ACTION_UP, 1f)
    }

    /** Scrolls the nearest scrolling ancestor until [node] shows, as a finger would first. */
    private fun scrollTo(node: SemanticsNode) {
        val box = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return
        // boundsInRoot is clipped to what shows; the position is not.
        val (at, v) = node.positionInRoot to box.boundsInRoot
        fun by(lo: Float, size: Int, vlo: Float, vhi: Float) = if (lo < vlo || lo + size > vhi) lo + size / 2f - (vlo + vhi) / 2 else 0f
        box.config[SemanticsActions.ScrollBy].action!!.invoke(by(at.x, node.size.width, v.left, v.right), by(at.y, node.size.height, v.top, v.bottom))
        repeat(5) { turn() }
    }

    private fun status(): String? = nodes().flatMap { it.texts() }.firstOrNull { it.startsWith("Counter running") || it.startsWith("Counter stopped") }

    /** The shown windows' compose roots, the newest (a dialog) first. */
    private fun windows() = roots.filter { it.view.isAttachedToWindow }.reversed()

    /** Laid out first: here Compose lays out a changed page only when it is drawn. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return windows().onEach { it.measureAndLayoutForTest() }.flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}
