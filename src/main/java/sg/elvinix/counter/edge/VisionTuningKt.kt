@file:JvmName("VisionTuningKt")

package sg.elvinix.counter.edge

import java.util.Locale

/**
 * Locale.US keeps a dot as the decimal mark on every device. 0.35f gives "0.350".
 */
internal fun normalizedSetting(value: Float): String = String.format(Locale.US, "%.3f", value)
