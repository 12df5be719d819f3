/*
 * Camera stand-in: Robolectric has no camera, and a camera is a device. These Robolectric shadows (given through a
 * test's or the start's Config) replace the CameraX members the app calls: ProcessCameraProvider.bindToLifecycle and
 * unbindAll, and ImageAnalysis.setAnalyzer, which keeps the app's analyzer. While bound they hand that analyzer about
 * ten frames a second on the app's executor, each a YUV_420_888 ImageProxy made from the next picture (PNG or JPEG,
 * name order, looping; listed again on each pass) of the folder in CameraStandIn.frames. The Preview use case gets
 * no pixels. With no folder set the CameraX members run as written. ShadowJpegYuvImage gives YuvImage.compressToJpeg
 * the JPEG encoder that Robolectric's native graphics lacks.
 */
package sg.elvinix.counter.edge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.io.OutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object CameraStandIn {
    /** The folder of pictures the camera sees; null leaves CameraX as it is. */
    @Volatile var frames: File? = null
    private var feeder: ScheduledExecutorService? = null

    @Synchronized internal fun bind(folder: File, executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        unbind()
        var pictures = emptyList<File>()
        var next = 0
        val open = AtomicBoolean(false)
        feeder = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({
                // As with KEEP_ONLY_LATEST, no frame is handed on while the app still holds the last one.
                if (open.get()) return@scheduleAtFixedRate
                if (next >= pictures.size) {
                    pictures = folder.listFiles { f -> f.extension.lowercase() in setOf("png", "jpg", "jpeg") }.orEmpty().sortedBy { f -> f.name }
                    next = 0
                }
                // Read as bytes: decodeFile's descriptor handling fails under Robolectric on a plain JVM.
                val bytes = pictures.getOrNull(next++)?.let { f -> runCatching { f.readBytes() }.getOrNull() }
                val bitmap = bytes?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size) } ?: return@scheduleAtFixedRate
                open.set(true)
                val image = imageProxy(bitmap, System.nanoTime()) { open.set(false) }.also { bitmap.recycle() }
                runCatching { executor.execute { analyzer.analyze(image) } }.onFailure { open.set(false) }
            }, 0, 100, TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized internal fun unbind() {
        feeder?.shutdownNow()
        feeder = null
    }

    /** BT.601 YUV_420_888: a full Y plane and quarter U and V planes, each with pixel stride 1. */
    private fun imageProxy(bitmap: Bitmap, timestampNs: Long, onClose: () -> Unit): ImageProxy {
        val w = bitmap.width and 1.inv()
        val h = bitmap.height and 1.inv()
        val argb = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val y = ByteArray(w * h)
        val u = ByteArray(w * h / 4)
        val v = ByteArray(w * h / 4)
        for (row in 0 until h) for (col in 0 until w) {
            val p = argb[row * w + col]
            val r = Color.red(p)
            val g = Color.green(p)
            val b = Color.blue(p)
            y[row * w + col] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                val i = row / 2 * (w / 2) + col / 2
                u[i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                v[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
        }
        fun plane(bytes: ByteArray, rowStride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        val planes = arrayOf(plane(y, w), plane(u, w / 2), plane(v, w / 2))
        val info = answering<ImageInfo> { if (it == "getTimestamp") timestampNs else null }
        return answering { name ->
            when (name) {
                "getWidth" -> w
                "getHeight" -> h
                "getFormat" -> ImageFormat.YUV_420_888
                "getPlanes" -> planes
                "getImageInfo" -> info
                "close" -> onClose()
                else -> null
            }
        }
    }

    /** An interface answering only the members a frame has; any other call fails by name. */
    private inline fun <reified T> answering(crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
            when (method.name) {
                "toString" -> "camera stand-in ${T::class.java.simpleName}"
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                else -> answer(method.name) ?: if (method.returnType == Void.TYPE) null else throw UnsupportedOperationException(method.name)
            }
        } as T
}

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @RealObject private lateinit var real: ProcessCameraProvider

    @Implementation
    protected fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        val folder = CameraStandIn.frames ?: return reflector(Real::class.java, real).bindToLifecycle(owner, selector, *useCases)
        useCases.filterIsInstance<ImageAnalysis>().forEach { analysis ->
            Shadow.extract<ShadowStandInImageAnalysis>(analysis).analyzer?.let { (executor, analyzer) -> CameraStandIn.bind(folder, executor, analyzer) }
        }
        return null
    }

    @Implementation
    protected fun unbindAll() {
        if (CameraStandIn.frames == null) reflector(Real::class.java, real).unbindAll() else CameraStandIn.unbind()
    }

    @ForType(ProcessCameraProvider::class)
    interface Real {
        @Direct fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera?
        @Direct fun unbindAll()
    }
}

@Implements(ImageAnalysis::class)
class ShadowStandInImageAnalysis {
    @RealObject private lateinit var real: ImageAnalysis
    @Volatile var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    @Implementation
    protected fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.analyzer = executor to analyzer
        if (CameraStandIn.frames == null) reflector(Real::class.java, real).setAnalyzer(executor, analyzer)
    }

    @ForType(ImageAnalysis::class)
    interface Real {
        @Direct fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer)
    }
}

@Implements(YuvImage::class)
class ShadowJpegYuvImage {
    @RealObject private lateinit var real: YuvImage

    /** NV21 (Y, then interleaved V/U) to pixels, BT.601, then Bitmap's own JPEG encoder. */
    @Implementation
    protected fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = real.yuvData
        val stride = real.strides[0]
        val chroma = real.height * stride
        val pixels = IntArray(rectangle.width() * rectangle.height())
        for (row in rectangle.top until rectangle.bottom) for (col in rectangle.left until rectangle.right) {
            val y = 298 * ((data[row * stride + col].toInt() and 255) - 16)
            val vu = chroma + row / 2 * real.strides[1] + col / 2 * 2
            val v = (data[vu].toInt() and 255) - 128
            val u = (data[vu + 1].toInt() and 255) - 128
            fun c(x: Int) = ((x + 128) shr 8).coerceIn(0, 255)
            pixels[(row - rectangle.top) * rectangle.width() + col - rectangle.left] =
                Color.rgb(c(y + 409 * v), c(y - 100 * u - 208 * v), c(y + 516 * u))
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
}
