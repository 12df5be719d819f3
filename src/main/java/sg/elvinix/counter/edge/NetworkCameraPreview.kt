/*
 * Process-wide holder for the latest network camera preview bitmap, exposed read-only as a
 * StateFlow, plus a thread-safe visibility flag.
 */
package sg.elvinix.counter.edge

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkCameraPreview {
    private val mutableFrame = MutableStateFlow<Bitmap?>(null)
    val frame: StateFlow<Bitmap?> = mutableFrame.asStateFlow()
    val visible = AtomicBoolean(false)

    fun publish(bitmap: Bitmap?) {
        mutableFrame.value = bitmap
    }
}
