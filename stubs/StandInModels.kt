/*
 * Stand-in generator for the app's two ONNX models (the trained ones can't be had here): writes
 * src/main/assets/kennzeichen-yolo11n.onnx (detector: scores bright plate-shaped 96x24 windows) and
 * kennzeichen-wpod.onnx (quad: whiteness moments decoded by PlateQuad's own formula to the bright
 * region's box). Not the app's code; see README.
 */
package eu.welbevan.kennzeichenblur.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Protobuf wire-format writer, enough for ONNX ModelProto (field numbers from onnx.proto). */
class Pb {
    val out = ByteArrayOutputStream()
    private fun varint(v: Long) { var x = v; while (x and 0x7FL.inv() != 0L) { out.write(((x and 0x7F) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()) }
    private fun tag(field: Int, wire: Int) = varint(((field shl 3) or wire).toLong())
    fun int(field: Int, v: Long) = apply { tag(field, 0); varint(v) }
    fun bytes(field: Int, b: ByteArray) = apply { tag(field, 2); varint(b.size.toLong()); out.write(b) }
    fun str(field: Int, s: String) = bytes(field, s.toByteArray())
    fun msg(field: Int, m: Pb) = bytes(field, m.out.toByteArray())
}

/** Tiny ONNX graph builder (opset 13, IR 7). Tensor data goes to raw_data, little-endian. */
class OnnxGraph {
    private val g = Pb().str(2, "standin")
    private var n = 0
    private fun tensor(dims: LongArray, type: Int, raw: ByteArray): String = "c${n++}".also { name ->
        g.msg(5, Pb().apply { dims.forEach { int(1, it) } }.int(2, type.toLong()).str(8, name).bytes(9, raw))
    }
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    fun f(v: Float) = floats(longArrayOf(), floatArrayOf(v))             // float scalar
    fun floats(dims: LongArray, v: FloatArray) = tensor(dims, 1, le(4 * v.size).apply { v.forEach { putFloat(it) } }.array())
    fun i64(vararg v: Long, scalar: Boolean = false) =
        tensor(if (scalar) longArrayOf() else longArrayOf(v.size.toLong()), 7, le(8 * v.size).apply { v.forEach { putLong(it) } }.array())
    private fun attr(k: String, v: Any) = Pb().str(1, k).apply {   // AttributeProto: INT=2, INTS=7
        if (v is Int) int(3, v.toLong()).int(20, 2) else { (v as IntArray).forEach { int(8, it.toLong()) }; int(20, 7) }
    }
    fun op(type: String, vararg ins: String, a: Map<String, Any> = emptyMap(), out: String = "t${n++}"): String {
        val node = Pb().apply { ins.forEach { str(1, it) } }.str(2, out).str(4, type)
        a.forEach { (k, v) -> node.msg(5, attr(k, v)) }
        g.msg(1, node); return out
    }
    private fun valueInfo(field: Int, name: String, dims: Array<out Any>) {
        val shape = Pb().apply { dims.forEach { d -> msg(1, if (d is String) Pb().str(2, d) else Pb().int(1, (d as Number).toLong())) } }
        g.msg(field, Pb().str(1, name).msg(2, Pb().msg(1, Pb().int(1, 1).msg(2, shape))))
    }
    fun input(name: String, vararg dims: Any) = name.also { valueInfo(11, it, dims) }
    fun output(name: String, vararg dims: Any) = valueInfo(12, name, dims)
    fun bytes(): ByteArray = Pb().int(1, 7).str(2, "standin-gen").msg(7, g).msg(8, Pb().int(2, 13)).out.toByteArray()
}

object StandInModels {
    private fun ints(vararg v: Int) = v

    /** [1,3,640,640] RGB 0..1 -> [1,5,N] (cx,cy,w,h,score): bright 96x24 windows, stride 8. */
    fun detector(): ByteArray = OnnxGraph().run {
        val white = op("ReduceMin", input("images", 1, 3, 640, 640), a = mapOf("axes" to ints(1), "keepdims" to 1))
        val mean = op("AveragePool", white, a = mapOf("kernel_shape" to ints(24, 96), "strides" to ints(8, 8)))
        val rows = (640 - 24) / 8 + 1; val cols = (640 - 96) / 8 + 1; val n = rows * cols
        val score = op("Sigmoid", op("Mul", op("Sub", mean, f(0.7f)), f(30f)))
        val boxes = FloatArray(4 * n)
        for (i in 0 until rows) for (j in 0 until cols) {
            val k = i * cols + j; boxes[k] = 8f * j + 48; boxes[n + k] = 8f * i + 12; boxes[2 * n + k] = 96f; boxes[3 * n + k] = 24f }
        op("Concat", floats(longArrayOf(1, 4, n.toLong()), boxes), op("Reshape", score, i64(1, 1, -1)), a = mapOf("axis" to 1), out = "output0")
        output("output0", 1, 5, n)
        bytes()
    }

    /** [1,H,W,3] -> [1,H/16,W/16,8]: ch0 = mean whiteness per 16x16 cell, ch1 = 1-ch0, ch2..7 = affine
     *  [a b c; d e f] from the whiteness moments, so every cell decodes to the bright region's box. */
    fun quad(): ByteArray = OnnxGraph().run {
        val white = op("ReduceMin", input("input", 1, "H", "W", 3), a = mapOf("axes" to ints(3), "keepdims" to 1))
        val p = op("AveragePool", op("Transpose", white, a = mapOf("perm" to ints(0, 3, 1, 2))),
            a = mapOf("kernel_shape" to ints(16, 16), "strides" to ints(16, 16)))              // [1,1,R,C]
        val shape = op("Shape", p)
        fun grid(axis: Long, vararg to: Long) =                                                  // cell centres 0.5, 1.5, ...
            op("Reshape", op("Range", f(0.5f), op("Cast", op("Gather", shape, i64(axis, scalar = true)), a = mapOf("to" to 1)), f(1f)), i64(*to))
        val x = grid(3, 1, 1, 1, -1); val y = grid(2, 1, 1, -1, 1)
        val mass = op("Add", op("ReduceSum", p), f(1e-6f))
        fun mean(v: String) = op("Div", op("ReduceSum", op("Mul", p, v)), mass)
        fun extent(v: String, m: String) =                                                       // sqrt(12 var + 1) cells
            op("Sqrt", op("Add", op("Mul", op("Sub", mean(op("Mul", v, v)), op("Mul", m, m)), f(12f)), f(1f)))
        val mx = mean(x); val my = mean(y)
        val zero = op("Mul", p, f(0f))
        fun ch(v: String) = op("Div", op("Add", zero, v), f(7.75f))                              // [1,1,R,C], in 7.75-cell units
        val all = op("Concat", p, op("Sub", f(1f), p), ch(extent(x, mx)), zero, ch(op("Sub", mx, x)),
            zero, ch(extent(y, my)), ch(op("Sub", my, y)), a = mapOf("axis" to 1))
        op("Transpose", all, a = mapOf("perm" to ints(0, 2, 3, 1)), out = "output")
        output("output", 1, "R", "C", 8)
        bytes()
    }

    @JvmStatic fun main(args: Array<String>) = File(args.firstOrNull() ?: "src/main/assets").run {
        mkdirs(); File(this, "kennzeichen-yolo11n.onnx").writeBytes(detector()); File(this, "kennzeichen-wpod.onnx").writeBytes(quad())
    }
}
