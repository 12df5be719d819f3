/*
 * Letterboxes a bitmap into a black square and turns a detector's channel-first output into person
 * boxes normalized to the source frame. A caller passes the same letterbox result to
 * parseYoloDetections so that its scale and padding undo the resize. Candidates under the score
 * threshold are dropped, the rest go through greedy IoU suppression and are capped, and their
 * coordinates are divided by the source size.
 */
package sg.elvinix.counter.edge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import kotlin.math.min

internal fun Bitmap.toYoloLetterbox(size: Int): YoloLetterboxResult {
    // The smaller ratio fits the whole image; for example, 640x480 into 320 gives scale 0.5, a
    // 320x240 image, padX 0 and padY 40.
    val scale = min(size.toFloat() / width.toFloat(), size.toFloat() / height.toFloat())
    val scaledWidth = (width * scale).toInt().coerceAtLeast(1)
    val scaledHeight = (height * scale).toInt().coerceAtLeast(1)
    val padX = (size - scaledWidth) / 2f
    val padY = (size - scaledHeight) / 2f
    val letterbox = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(letterbox)
    canvas.drawColor(AndroidColor.BLACK)
    val scaled = Bitmap.createScaledBitmap(this, scaledWidth, scaledHeight, true)
    canvas.drawBitmap(scaled, padX, padY, Paint(Paint.FILTER_BITMAP_FLAG))
    // The scaled copy is freed right after it is drawn; only the letterbox bitmap is returned.
    scaled.recycle()
    return YoloLetterboxResult(letterbox, scale, padX, padY)
}

internal fun parseYoloDetections(
    output: Array<FloatArray>,
    letterbox: YoloLetterboxResult,
    sourceWidth: Int,
    sourceHeight: Int,
    scoreThreshold: Float,
    iouThreshold: Float = 0.45f,
    maxResults: Int = 30,
): List<DetectionBox> {
    // Four box channels plus at least one score channel are required.
    if (output.size < 5) return emptyList()
    val count = output[0].size

    val candidates = mutableListOf<YoloCandidateBox>()
    for (i in 0 until count) {
        val score = personConfidence(output, i)
        if (score < scoreThreshold) continue

        val cx = output[0][i]
        val cy = output[1][i]
        val w = output[2][i]
        val h = output[3][i]

        // Removing the padding and dividing by scale maps letterbox pixels back to source pixels;
        // with cx 160, w 40, padX 0 and scale 0.5, left is 280.
        val left = ((cx - w / 2f - letterbox.padX) / letterbox.scale).coerceIn(0f, sourceWidth.toFloat())
        val top = ((cy - h / 2f - letterbox.padY) / letterbox.scale).coerceIn(0f, sourceHeight.toFloat())
        val right = ((cx + w / 2f - letterbox.padX) / letterbox.scale).coerceIn(0f, sourceWidth.toFloat())
        val bottom = ((cy + h / 2f - letterbox.padY) / letterbox.scale).coerceIn(0f, sourceHeight.toFloat())

        // A box that clamps to zero width or height, such as one lying wholly outside the frame,
        // is skipped.
        if (right <= left || bottom <= top) continue
        candidates += YoloCandidateBox(left, top, right, bottom, score)
    }

    // yoloNms returns boxes in descending score order, so take keeps the highest-scoring
    // survivors.
    return yoloNms(candidates, iouThreshold)
        .take(maxResults)
        .map {
            DetectionBox(
                left = it.left / sourceWidth,
                top = it.top / sourceHeight,
                right = it.right / sourceWidth,
                bottom = it.bottom / sourceHeight,
                confidence = it.score,
                label = "person",
            )
        }
}

/**
 * Layouts with an objectness channel (YOLOv5-style) combine it with the first class score;
 * otherwise channel 4 is taken as the score directly.
 */
internal fun personConfidence(output: Array<FloatArray>, index: Int): Float =
    if (output.size >= YOLO_V5_CHANNELS) {
        output[4][index] * output[5][index]
    } else {
        output[4][index]
    }

/**
 * Returns the output in channel-first layout. An outer dimension larger than
 * [YOLO_CHANNEL_LIMIT] is taken to be anchor-first and is transposed into a new array.
 */
internal fun normalizeYoloOutput(raw: Array<FloatArray>): Array<FloatArray> =
    when {
        raw.size <= YOLO_CHANNEL_LIMIT -> raw
        else -> transposeYoloOutput(raw)
    }

internal fun transposeYoloOutput(anchorFirst: Array<FloatArray>): Array<FloatArray> {
    if (anchorFirst.isEmpty()) return emptyArray()
    val anchors = anchorFirst.size
    val channels = anchorFirst[0].size
    // The result is indexed [channel][anchor], and every anchor row is read up to the length of
    // the first row.
    return Array(channels) { channel ->
        FloatArray(anchors) { anchor -> anchorFirst[anchor][channel] }
    }
}

private fun yoloNms(boxes: List<YoloCandidateBox>, iouThreshold: Float): List<YoloCandidateBox> {
    val selected = mutableListOf<YoloCandidateBox>()
    // Each box is kept only if it overlaps no higher-scoring kept box by more than the threshold.
    for (box in boxes.sortedByDescending { it.score }) {
        if (selected.none { yoloIou(it, box) > iouThreshold }) selected += box
    }
    return selected
}

private fun yoloIou(a: YoloCandidateBox, b: YoloCandidateBox): Float {
    val left = maxOf(a.left, b.left)
    val top = maxOf(a.top, b.top)
    val right = minOf(a.right, b.right)
    val bottom = minOf(a.bottom, b.bottom)
    val intersection = maxOf(0f, right - left) * maxOf(0f, bottom - top)
    if (intersection <= 0f) return 0f
    val areaA = (a.right - a.left) * (a.bottom - a.top)
    val areaB = (b.right - b.left) * (b.bottom - b.top)
    // The floor on the union avoids division by zero for degenerate boxes.
    return intersection / (areaA + areaB - intersection).coerceAtLeast(1e-4f)
}

private const val YOLO_CHANNEL_LIMIT = 128
private const val YOLO_V5_CHANNELS = 85
