package sg.elvinix.counter.edge

import java.util.Locale
import kotlin.math.abs

/**
 * Values within 0.0005 of zero print as "0.000", so -0.0001 never shows as "-0.000". Others are
 * clamped to [-1, 1] first: 1.2 gives "1.000", 0.12345 gives "0.123". Locale.US keeps the decimal
 * point a dot.
 */
internal fun Float.normalized(): String =
    if (abs(this) < 0.0005f) "0.000" else coerceIn(-1f, 1f).let { String.format(Locale.US, "%.3f", it) }
