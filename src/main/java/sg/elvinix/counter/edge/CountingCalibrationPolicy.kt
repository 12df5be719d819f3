/*
 * Checks whether a counting line's geometry is usable before counting. `evaluate` measures three
 * things: the segment length, the length of the IN direction vector, and how close to
 * perpendicular that vector is to the line. It returns the first failed check as an invalid
 * status, with the measured value shown to two decimals. The checks run in a fixed order, so a
 * too-short line reports its length even when its direction is also weak.
 */
package sg.elvinix.counter.edge

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

object CountingCalibrationPolicy {
    const val MIN_LINE_LENGTH = 0.20f
    const val MIN_DIRECTION_MAGNITUDE = 0.35f
    const val MIN_DIRECTION_CROSSING_STRENGTH = 0.25f

    fun evaluate(line: CountingLine): CountingCalibrationStatus {
        val lineLength = line.length()
        val directionMagnitude = line.directionMagnitude()
        val crossingStrength = line.directionCrossingStrength()
        return when {
            lineLength < MIN_LINE_LENGTH -> CountingCalibrationStatus(
                valid = false,
                message = "Counting line too short: ${lineLength.formatCalibrationValue()}",
            )
            directionMagnitude < MIN_DIRECTION_MAGNITUDE -> CountingCalibrationStatus(
                valid = false,
                message = "IN direction vector too weak: ${directionMagnitude.formatCalibrationValue()}",
            )
            crossingStrength < MIN_DIRECTION_CROSSING_STRENGTH -> CountingCalibrationStatus(
                valid = false,
                message = "IN direction too parallel to line: ${crossingStrength.formatCalibrationValue()}",
            )
            else -> CountingCalibrationStatus(
                valid = true,
                message = "Counting calibration usable",
            )
        }
    }
}

fun CountingLine.length(): Float =
    hypot(endX - startX, endY - startY)

fun CountingLine.directionMagnitude(): Float =
    hypot(inDirectionX, inDirectionY)

fun CountingLine.directionCrossingStrength(): Float {
    val lineVectorX = endX - startX
    val lineVectorY = endY - startY
    val lineLength = hypot(lineVectorX, lineVectorY).coerceAtLeast(0.001f)
    val directionLength = directionMagnitude().coerceAtLeast(0.001f)
    // The cross product divided by both lengths is the absolute sine of the angle between line and
    // direction. For a line (1,0) and direction (0,1) the result is 1, and for direction (1,0) it
    // is 0. The 0.001 floors avoid dividing by zero, and a zero vector gives a zero numerator, so
    // the result is 0.
    return abs((inDirectionY * lineVectorX) - (inDirectionX * lineVectorY)) / (lineLength * directionLength)
}

/**
 * Locale.US always gives a dot as the decimal separator, so 0.2 becomes "0.20" whatever the device
 * locale.
 */
internal fun Float.formatCalibrationValue(): String =
    String.format(Locale.US, "%.2f", this)
