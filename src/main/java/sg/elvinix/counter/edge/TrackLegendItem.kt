package sg.elvinix.counter.edge

import androidx.compose.ui.graphics.Color

/**
 * Private to this file; pairs a label with a count and a color.
 */
private data class TrackLegendItem(
    val label: String,
    val count: Int,
    val color: Color,
)
