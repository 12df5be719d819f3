/*
 * Contract for finding people in a bitmap; implementations may throw IOException.
 */
package sg.elvinix.counter.edge

import android.graphics.Bitmap
import java.io.IOException

interface PersonDetector {
    @Throws(IOException::class)
    fun detect(bitmap: Bitmap): List<DetectionBox>
}
