@file:JvmName("CountingCalibrationPolicyKt")

package sg.elvinix.counter.edge

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

fun CountingLine.length(): Float =
    hypot(endX - startX, endY - startY)

fun CountingLine.directionMagnitude(): Float =
    hypot(inDirectionX, inDirectionY)

/**
 * Returns the absolute sine of the angle to the line. For example, line (1,0) with direction (1,1)
 * gives 1/1.414, about 0.71.
 */
fun CountingLine.directionCrossingStrength(): Float {
    val lineVectorX = endX - startX
    val lineVectorY = endY - startY
    // The floor avoids division by zero; a zero vector also zeroes the numerator, so the result is
    // 0.
    val lineLength = hypot(lineVectorX, lineVectorY).coerceAtLeast(0.001f)
    val directionLength = directionMagnitude().coerceAtLeast(0.001f)
    return abs((inDirectionY * lineVectorX) - (inDirectionX * lineVectorY)) / (lineLength * directionLength)
}

/**
 * Locale.US keeps a dot as the decimal separator on every device.
 */
internal fun Float.formatCalibrationValue(): String =
    String.format(Locale.US, "%.2f", this)
