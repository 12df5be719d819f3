/*
 * Renders frames offscreen, drawing the external texture behind a SurfaceTexture with GLES2 onto a
 * 640x640 pbuffer and reading the pixels back as a Bitmap. initialize must run first: it creates
 * the EGL context and surface, the OES texture and its SurfaceTexture, and links the shader
 * program. Until then, input throws. read applies the SurfaceTexture transform to a full-screen
 * quad, draws it, and copies the framebuffer into a new ARGB_8888 bitmap. close releases
 * everything initialize created. Because eglMakeCurrent binds the context to the calling thread,
 * read and close depend on that binding.
 */
package sg.elvinix.counter.edge

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class FrameTexture : AutoCloseable {
    /**
     * The default display is fetched at construction; initialize binds to it and close terminates
     * it.
     */
    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private var context = EGL14.EGL_NO_CONTEXT
    private var surface = EGL14.EGL_NO_SURFACE
    private var texture: SurfaceTexture? = null
    private var program = 0
    private val matrix = FloatArray(16)
    /**
     * Each vertex is x, y, u, v interleaved, giving 16 floats in 64 bytes in triangle-strip order.
     * v runs opposite to y, so the vertex at (-1, -1) samples uv (0, 1).
     */
    private val vertices = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f))
        flip()
    }
    /**
     * Sized for one RGBA frame of 640 * 640 * 4 = 1,638,400 bytes; read writes width * height * 4
     * bytes here, so it fits nothing larger than 640x640.
     */
    private val pixels = ByteBuffer.allocateDirect(FRAME_WIDTH * FRAME_HEIGHT * 4)

    /**
     * Throws IllegalStateException until initialize has created the texture.
     */
    val input: SurfaceTexture get() = checkNotNull(texture)

    fun initialize() {

        // Each check here throws IllegalStateException when its EGL or GL step reports failure, so
        // later steps do not run.
        check(EGL14.eglInitialize(display, IntArray(2), 0, IntArray(2), 0))
        val config = arrayOfNulls<EGLConfig>(1)
        val configCount = IntArray(1)
        check(
            EGL14.eglChooseConfig(
                display,
                intArrayOf(
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE
                ),
                0, config, 0, 1, configCount, 0
            ) && configCount[0] > 0
        )
        val chosenConfig = checkNotNull(config[0])
        context = EGL14.eglCreateContext(
            display,
            chosenConfig,
            EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
            0
        )
        surface = EGL14.eglCreatePbufferSurface(
            display,
            chosenConfig,
            intArrayOf(
                EGL14.EGL_WIDTH, FRAME_WIDTH,
                EGL14.EGL_HEIGHT, FRAME_HEIGHT,
                EGL14.EGL_NONE
            ),
            0
        )
        // Binds the context to the calling thread; the GL calls below and in read run against it.
        check(EGL14.eglMakeCurrent(display, surface, surface, context))
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        // The external OES target is what SurfaceTexture writes into and what samplerExternalOES
        // in the fragment shader samples.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        listOf(
            GLES20.GL_TEXTURE_MIN_FILTER to GLES20.GL_LINEAR,
            GLES20.GL_TEXTURE_MAG_FILTER to GLES20.GL_LINEAR,
            GLES20.GL_TEXTURE_WRAP_S to GLES20.GL_CLAMP_TO_EDGE,
            GLES20.GL_TEXTURE_WRAP_T to GLES20.GL_CLAMP_TO_EDGE
        ).forEach { (name, value) ->
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, name, value)
        }
        texture = SurfaceTexture(textures[0])
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(
            program,
            shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        )
        GLES20.glAttachShader(
            program,
            shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        )
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        check(linked[0] == GLES20.GL_TRUE)
    }

    fun read(width: Int, height: Int): Bitmap {
        // The SurfaceTexture transform is copied on every read and applied to uv in the vertex
        // shader.
        checkNotNull(texture).getTransformMatrix(matrix)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(
            GLES20.glGetUniformLocation(program, "transform"),
            1,
            false,
            matrix,
            0
        )
        // Offsets count floats: pos takes the first two of each vertex, uv the last two.
        attr("pos", 0)
        attr("uv", 2)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Rewinding before the readback and again before the copy starts both at byte 0 of the
        // same buffer.
        pixels.rewind()
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        // A pending GL error after the draw and readback throws instead of returning the bitmap.
        check(GLES20.glGetError() == GLES20.GL_NO_ERROR)
        pixels.rewind()
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            copyPixelsFromBuffer(
                pixels
            )
        }
    }

    /**
     * A stride of 16 bytes spans one full x, y, u, v vertex, and the attribute is enabled after
     * its pointer is set.
     */
    private fun attr(name: String, off: Int) {
        val loc = GLES20.glGetAttribLocation(program, name)
        vertices.position(off)
        GLES20.glVertexAttribPointer(
            loc,
            2,
            GLES20.GL_FLOAT,
            false,
            16,
            vertices
        )
        GLES20.glEnableVertexAttribArray(loc)
    }

    /**
     * A compile failure throws IllegalStateException; otherwise the shader name is returned for
     * attaching to program.
     */
    private fun shader(kind: Int, source: String): Int {
        return GLES20.glCreateShader(kind).apply {
            GLES20.glShaderSource(this, source)
            GLES20.glCompileShader(this)
            val ok = IntArray(1)
            GLES20.glGetShaderiv(this, GLES20.GL_COMPILE_STATUS, ok, 0)
            check(ok[0] == GLES20.GL_TRUE)
        }
    }

    /**
     * Releases the SurfaceTexture first, then unbinds so the surface and context can be destroyed.
     * Either one is skipped if it was never created. Finally the display is terminated and the
     * thread's EGL state released.
     */
    override fun close() {
        texture?.release()
        EGL14.eglMakeCurrent(
            display,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT
        )
        if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(
            display,
            surface
        )
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(
            display,
            context
        )
        EGL14.eglTerminate(display)
        EGL14.eglReleaseThread()
    }

    private companion object {
        const val FRAME_WIDTH = 640
        const val FRAME_HEIGHT = 640
        const val VERTEX_SHADER = """attribute vec2 pos;
attribute vec2 uv;
uniform mat4 transform;
varying vec2 sampleUv;
void main() {
    gl_Position = vec4(pos, 0.0, 1.0);
    sampleUv = (transform * vec4(uv, 0.0, 1.0)).xy;
}"""
        /**
         * Alpha is forced to 1.0, so the bitmap is opaque whatever the sampled texture holds.
         */
        const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES camera;
varying vec2 sampleUv;
void main() { gl_FragColor = vec4(texture2D(camera, sampleUv).rgb, 1.0); }"""
    }
}
