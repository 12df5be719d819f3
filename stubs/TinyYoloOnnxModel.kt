/*
 * Model stand-in: the real yolo11n weights cannot be had here, so this writes a small YOLO-shaped ONNX model in
 * their place (see the object's comment). Used by the tests and installed by the start command.
 */
package sg.elvinix.counter.edge

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Hand-encodes (ONNX protobuf, field numbers from onnx.proto) a YOLO-shaped model: images float[1,3,W,W] -> Resize to S x S -> AveragePool over a grid x grid of
 * cells -> ReduceMean over RGB -> kept only where the cell is the brightest of its 3 x 3 neighbourhood (MaxPool 3x3,
 * Equal, Where; a fixed tiny rise per cell index breaks ties) -> Reshape [1,1,N], concatenated after a constant [1,4,N]
 * of cell boxes (cx, cy, w, h in input pixels, scaled by W/S) -> output0 [1,5,N]. So a bright shape on a dark scene is
 * one person, one box at its brightest cell, wherever it lies on the grid and whatever input size the AI profile gives.
 */
object TinyYoloOnnxModel {
    private class Msg {
        val b = ByteArrayOutputStream()
        fun varint(value: Long) = apply {
            var v = value
            while (v and 0x7FL.inv() != 0L) { b.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            b.write(v.toInt())
        }
        fun i(field: Int, v: Long) = varint((field shl 3).toLong()).varint(v)
        fun bytes(field: Int, v: ByteArray) = varint((field shl 3 or 2).toLong()).varint(v.size.toLong()).also { b.write(v) }
        fun s(field: Int, v: String) = bytes(field, v.toByteArray())
        fun m(field: Int, v: Msg) = bytes(field, v.b.toByteArray())
    }

    private fun ints(name: String, vararg v: Long) = Msg().s(1, name).i(20, 7).apply { v.forEach { i(8, it) } }
    private fun int(name: String, v: Long) = Msg().s(1, name).i(20, 2).i(3, v)
    private fun node(op: String, inputs: List<String>, output: String, vararg attrs: Msg) =
        Msg().apply { inputs.forEach { s(1, it) } }.s(2, output).s(3, output).s(4, op).apply { attrs.forEach { m(5, it) } }

    private fun tensor(name: String, type: Long, dims: LongArray, raw: ByteBuffer) =
        Msg().apply { dims.forEach { i(1, it) } }.i(2, type).s(8, name).bytes(9, raw.array())

    /** A dimension is a size (Long) or a name (String) for one the model takes at any size. */
    private fun valueInfo(name: String, vararg dims: Any): Msg {
        val shape = Msg().apply { dims.forEach { m(1, if (it is String) Msg().s(2, it) else Msg().i(1, it as Long)) } }
        return Msg().s(1, name).m(2, Msg().m(1, Msg().i(1, 1).m(2, shape)))
    }

    fun bytes(size: Int, grid: Int): ByteArray {
        val cell = size / grid
        val n = grid * grid
        val boxes = ByteBuffer.allocate(4 * n * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (channel in 0 until 4) for (index in 0 until n) {
            val row = index / grid
            val col = index % grid
            boxes.putFloat(if (channel == 0) (col + 0.5f) * cell else if (channel == 1) (row + 0.5f) * cell else cell.toFloat())
        }
        val shape = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putLong(1).putLong(1).putLong(n.toLong())
        val resizeTo = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putLong(1).putLong(3).putLong(size.toLong()).putLong(size.toLong())
        val modelSize = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(size.toFloat())
        val tieBreak = ByteBuffer.allocate(4 * n).order(ByteOrder.LITTLE_ENDIAN).apply { for (index in 0 until n) putFloat(index * 1e-6f) }
        val zero = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(0f)
        val graph = Msg()
            .m(1, node("Resize", listOf("images", "", "", "resize_to"), "resized"))
            .m(1, node("Shape", listOf("images"), "width", int("start", 3)))
            .m(1, node("Cast", listOf("width"), "width_f", int("to", 1)))
            .m(1, node("Div", listOf("width_f", "model_size"), "scale"))
            .m(1, node("Mul", listOf("boxes", "scale"), "scaled_boxes"))
            .m(1, node("AveragePool", listOf("resized"), "pooled", ints("kernel_shape", cell.toLong(), cell.toLong()), ints("strides", cell.toLong(), cell.toLong())))
            .m(1, node("ReduceMean", listOf("pooled"), "gray", ints("axes", 1), int("keepdims", 1)))
            .m(1, node("Add", listOf("gray", "tie_break"), "ranked"))
            .m(1, node("MaxPool", listOf("ranked"), "neighbourhood", ints("kernel_shape", 3, 3), ints("strides", 1, 1), ints("pads", 1, 1, 1, 1)))
            .m(1, node("Equal", listOf("ranked", "neighbourhood"), "peak"))
            .m(1, node("Where", listOf("peak", "gray", "zero"), "peak_gray"))
            .m(1, node("Reshape", listOf("peak_gray", "score_shape"), "score"))
            .m(1, node("Concat", listOf("scaled_boxes", "score"), "output0", int("axis", 1)))
            .s(2, "tiny-yolo")
            .m(5, tensor("boxes", 1, longArrayOf(1, 4, n.toLong()), boxes))
            .m(5, tensor("score_shape", 7, longArrayOf(3), shape))
            .m(5, tensor("resize_to", 7, longArrayOf(4), resizeTo))
            .m(5, tensor("model_size", 1, longArrayOf(1), modelSize))
            .m(5, tensor("tie_break", 1, longArrayOf(1, 1, grid.toLong(), grid.toLong()), tieBreak))
            .m(5, tensor("zero", 1, longArrayOf(1), zero))
            .m(11, valueInfo("images", 1L, 3L, "size", "size"))
            .m(12, valueInfo("output0", 1L, 5L, n.toLong()))
        return Msg().i(1, 7).s(2, "stand-in").m(7, graph).m(8, Msg().s(1, "").i(2, 15)).b.toByteArray()
    }

    /** Places the model where YoloOnnxPersonDetector reads it, so the missing asset is never opened. */
    fun install(context: Context, size: Int, grid: Int) {
        File(context.filesDir, "yolo11n.onnx").writeBytes(bytes(size, grid))
    }
}
