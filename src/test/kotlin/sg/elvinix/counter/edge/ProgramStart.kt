package sg.elvinix.counter.edge

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
 * stop), keeps the main looper turning, and writes a PNG of each setup page. Not part of the test
 * run; the README's start command runs it with -Dtest=ProgramStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class ProgramStart {
    private val app = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun run() {
        val seconds = System.getProperty("start.seconds", "30").toLong()
        val screens = File(System.getProperty("start.screens", "target/screens"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host()
        val settings = DeviceSettings(app)
        println("Local console: http://127.0.0.1:${settings.localManagementPort()}/ token ${settings.localManagementToken()}")
        val start = System.currentTimeMillis()
        var shot = false
        while (System.currentTimeMillis() - start < seconds * 1000) {
            host()
            turn()
            // The screen's refresh reads on IO threads; after a few turns the pages show the status.
            if (!shot && System.currentTimeMillis() - start >= 3000) shot = writeScreens(activity.window.decorView, screens)
        }
        if (!shot) writeScreens(activity.window.decorView, screens)
        services.values.forEach { it.destroy() }
    }

    private fun writeScreens(decor: View, folder: File): Boolean {
        folder.mkdirs()
        OperatorPage.entries.forEach { page ->
            clickTab(decor, page.label)
            repeat(10) { turn() }
            val file = File(folder, "${page.ordinal + 1}-${page.name.lowercase()}.png")
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: ${file.absolutePath}")
        }
        return true
    }

    private fun turn() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    /** Android's part for the services: stops first, so a stop followed by a start restarts. */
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
    }

    private fun clickTab(decor: View, label: String) {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        all(composeRoot(decor)!!.semanticsOwner.rootSemanticsNode)
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true && n.config.contains(SemanticsActions.OnClick) }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun composeRoot(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }
}
