/*
 * Plays an RTSP stream with MediaPlayer into a texture-backed Surface and hands each decoded frame
 * to onFrame, together with a reader that turns it into a Bitmap. Setup, frame callbacks and
 * teardown are all posted to one HandlerThread, so they run in order on the same thread. start()
 * builds the pipeline once, and close() marks the source closed so that no callback reacts any
 * more, then frees everything on that thread. Failures never escape. They are reported to onError
 * as text.
 */
package sg.elvinix.counter.edge

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

class RtspFrameSource(
    private val url: String,
    private val onFrame: (Int, Int, () -> Bitmap) -> Unit,
    private val onError: (String) -> Unit,
) : AutoCloseable {
    /**
     * Dedicated looper thread. Because start's setup and close's teardown are both posted here,
     * they run in the order they were called.
     */
    private val thread = HandlerThread("sozo-rtsp").apply(HandlerThread::start)
    private val handler = Handler(thread.looper)
    /**
     * Checked by every callback, so nothing is started or reported after close().
     */
    private val closed = AtomicBoolean(false)
    private var target: FrameTexture? = null
    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    /**
     * Stays zero until the stream reports its size, and frames that arrive before then are
     * dropped.
     */
    private var width = 0
    private var height = 0

    fun start() {
        handler.post {
            // If close() ran before this posted setup, nothing is built.
            if (closed.get()) return@post
            runCatching {
                val frameTarget = FrameTexture()
                target = frameTarget
                frameTarget.initialize()
                val output = Surface(frameTarget.input)
                surface = output
                val decoder = MediaPlayer()
                player = decoder
                decoder.setSurface(output)
                decoder.setVolume(0f, 0f)
                decoder.setOnVideoSizeChangedListener { _, sourceWidth, sourceHeight ->
                    // Scale down so the longer side is at most 640 pixels.
                    val scale = 640.0 / maxOf(sourceWidth, sourceHeight, 640)
                    // The decoder never upscales. For 1920x1080 the scale is 1/3, giving 640x360.
                    // For 320x240 the 640 floor in maxOf keeps the scale at 1.
                    width = (sourceWidth * scale).toInt()
                    height = (sourceHeight * scale).toInt()
                }
                decoder.setOnErrorListener { _, what, extra ->
                    if (!closed.get()) onError("RTSP playback failed ($what/$extra). Check the stream URL and codec.")
                    // Returning true marks the error as handled, so MediaPlayer does not also fire
                    // the completion listener.
                    true
                }
                decoder.setOnCompletionListener {
                    if (!closed.get()) onError("RTSP stream ended. Waiting to reconnect.")
                }
                // Playback starts only after the asynchronous prepare finishes.
                decoder.setOnPreparedListener { media -> if (!closed.get()) media.start() }
                frameTarget.input.setOnFrameAvailableListener({
                    if (closed.get()) return@setOnFrameAvailableListener
                    runCatching {
                        frameTarget.input.updateTexImage()
                        // The bitmap is read only if the consumer calls the lambda, so frames it
                        // skips cost no pixel read.
                        if (width > 0 && height > 0) onFrame(width, height) { frameTarget.read(width, height) }
                    }.onFailure { onError("Could not read decoded RTSP frames.") }
                }, handler)
                decoder.setDataSource(url)
                decoder.prepareAsync()
            }.onFailure {
                onError("Could not open the RTSP stream. Check the URL and network.")
                release()
            }
        }
    }

    override fun close() {
        // This makes close idempotent, because only the first call schedules teardown.
        if (!closed.compareAndSet(false, true)) return
        handler.post {
            release()
            // quitSafely lets messages that are already posted finish before the looper stops.
            thread.quitSafely()
        }
    }

    private fun release() {
        // Resources are freed in reverse order of creation. The player goes first because it
        // renders into the surface and texture.
        runCatching { player?.release() }
        player = null
        surface?.release()
        surface = null
        target?.close()
        target = null
    }
}
