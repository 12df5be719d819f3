package sg.elvinix.counter.edge

import androidx.compose.ui.graphics.Color

/**
 * Pairs a label with a count and a color.
 */
internal data class TrackLegendItem(
    val label: String,
    val count: Int,
    val color: Color,
)
