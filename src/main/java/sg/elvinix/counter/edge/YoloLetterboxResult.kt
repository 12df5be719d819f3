/*
 * Holds the letterbox image with the scale and padding used to map boxes back.
 */
package sg.elvinix.counter.edge

import android.graphics.Bitmap

internal data class YoloLetterboxResult(
    val image: Bitmap,
    val scale: Float,
    val padX: Float,
    val padY: Float,
)
