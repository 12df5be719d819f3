/*
 * Holds one process-wide CameraX Preview and surface provider and pairs them on the main thread
 * whenever either changes. Because of this, attachPreview and setSurfaceProvider may be called in
 * either order. The latest pair wins.
 */
package sg.elvinix.counter.edge

import android.os.Handler
import android.os.Looper
import androidx.camera.core.Preview

object ServiceCameraPreview {
    /**
     * Volatile so that writes from any thread are seen by the main-thread task that reads these
     * fields.
     */
    @Volatile private var preview: Preview? = null
    @Volatile private var surfaceProvider: Preview.SurfaceProvider? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun attachPreview(preview: Preview) {
        this.preview = preview
        applySurfaceProvider()
    }

    fun detachPreview(preview: Preview) {
        // Identity check, so detaching a preview that has already been replaced does not clear the
        // newer one.
        if (this.preview === preview) {
            this.preview = null
        }
    }

    fun setSurfaceProvider(surfaceProvider: Preview.SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
        applySurfaceProvider()
    }

    private fun applySurfaceProvider() {
        // The posted task reads both fields when it runs, so it applies whatever values are
        // current at that moment, not those at post time.
        mainHandler.post {
            preview?.setSurfaceProvider(surfaceProvider)
        }
    }
}
