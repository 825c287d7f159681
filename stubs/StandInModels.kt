/*
 * Stand-in generator for the app's two ONNX models (the trained ones can't be had here): writes
 * src/main/assets/kennzeichen-yolo11n.onnx (detector: light plate-shaped windows of 40..270 px that stand
 * out from the strips around them) and kennzeichen-wpod.onnx (quad: the rows and columns of the crop that
 * hold light pixels, decoded by PlateQuad's own formula to their box). Not the app's code; see README.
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
    private val konstanten = HashMap<String, String>()
    private fun tensor(dims: LongArray, type: Int, raw: ByteArray): String =
        konstanten.getOrPut("$type ${dims.joinToString()} ${raw.contentToString()}") {
            "c${n++}".also { name -> g.msg(5, Pb().apply { dims.forEach { int(1, it) } }.int(2, type.toLong()).str(8, name).bytes(9, raw)) }
        }
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    fun f(v: Float) = floats(longArrayOf(), floatArrayOf(v))             // float scalar
    fun floats(dims: LongArray, v: FloatArray) = tensor(dims, 1, le(4 * v.size).apply { v.forEach { putFloat(it) } }.array())
    fun i64(vararg v: Long, scalar: Boolean = false) =
        tensor(if (scalar) longArrayOf() else longArrayOf(v.size.toLong()), 7, le(8 * v.size).apply { v.forEach { putLong(it) } }.array())
    private fun attr(k: String, v: Any) = Pb().str(1, k).apply {   // AttributeProto: INT=2, INTS=7
        if (v is Int) int(3, v.toLong()).int(20, 2) else { (v as IntArray).forEach { int(8, it.toLong()) }; int(20, 7) }
    }
    fun op(type: String, vararg ins: String, a: Map<String, Any> = emptyMap(), out: String = name()): String =
        ops(type, *ins, a = a, outs = listOf(out)).first()
    fun ops(type: String, vararg ins: String, a: Map<String, Any> = emptyMap(), outs: List<String>): List<String> {
        val node = Pb().apply { ins.forEach { str(1, it) }; outs.forEach { str(2, it) } }.str(4, type)
        a.forEach { (k, v) -> node.msg(5, attr(k, v)) }
        g.msg(1, node); return outs
    }
    fun name() = "t${n++}"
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
    private const val G = 320        // 2 px cells of the 640 input
    private const val RAND = 56      // zero cells around the grid, room for the strips
    private const val BESTE = 10L    // local maxima kept per window size

    /** Light pixels: whiteness (least of R, G, B) over 0.5, full at 0.6. */
    private fun OnnxGraph.hell(weiss: String) = op("Clip", op("Mul", op("Sub", weiss, f(0.5f)), f(10f)), f(0f), f(1f))

    /** [1,3,640,640] RGB 0..1 -> [1,5,N] (cx,cy,w,h,score). Each window of 40..270 x 8..90 px (3:1 to 5:1)
     *  scores the light in its four edge quarters against the light in the four strips around it; per
     *  window size the [BESTE] best local maxima are given. */
    fun detector(): ByteArray = OnnxGraph().run {
        val weiss = op("ReduceMin", input("images", 1, 3, 640, 640), a = mapOf("axes" to ints(1), "keepdims" to 1))
        val zellen = op("AveragePool", hell(weiss), a = mapOf("kernel_shape" to ints(2, 2), "strides" to ints(2, 2)))
        val r = RAND.toLong()                                                                     // integral image:
        val summe = op("CumSum", op("CumSum", op("Pad", zellen, i64(0, 0, r + 1, r + 1, 0, 0, r, r)),  // [y][x] = sum of
            i64(2, scalar = true)), i64(3, scalar = true))                                        // cells above-left
        val teile = mutableListOf<String>()
        var breite = 20.0
        while (breite < 136) {
            for (seiten in listOf(3.0, 3.5, 4.1, 4.8)) teile += fenster(summe, (breite / seiten).toInt().coerceAtLeast(4), breite.toInt())
            breite *= 1.1
        }
        op("Reshape", op("Concat", *teile.toTypedArray(), a = mapOf("axis" to 1)), i64(1, 5, -1), out = "output0")
        output("output0", 1, 5, "N")
        bytes()
    }

    /** Candidates [5,BESTE] for windows of h x w cells, top left at every cell. */
    private fun OnnxGraph.fenster(summe: String, h: Int, w: Int): String {
        val zeilen = G - h + 1; val spalten = G - w + 1; val p = RAND
        val ecken = HashMap<Pair<Int, Int>, String>()
        fun ecke(y: Int, x: Int) = ecken.getOrPut(y to x) {
            op("Slice", summe, i64(y.toLong(), x.toLong()), i64((y + zeilen).toLong(), (x + spalten).toLong()), i64(2, 3))
        }
        fun mittel(y: Int, x: Int, hh: Int, ww: Int) =
            op("Mul", op("Add", op("Sub", ecke(y + hh, x + ww), ecke(y, x + ww)), op("Sub", ecke(y, x), ecke(y + hh, x))), f(1f / (hh * ww)))
        val qh = maxOf(1, h / 4); val qw = maxOf(1, w / 4)
        val mh = (h + 1) / 2; val mw = (w * 2 + 4) / 5
        val viertel = op("Min", mittel(p, p, h, qw), mittel(p, p + w - qw, h, qw), mittel(p, p, qh, w), mittel(p + h - qh, p, qh, w))
        val umfeld = op("Max", mittel(p, p - mw, h, mw), mittel(p, p + w, h, mw), mittel(p - mh, p, mh, w), mittel(p + h, p, mh, w))
        val score = op("Sub", op("Mul", op("Relu", op("Sub", viertel, f(0.25f))), f(1.5f)), op("Mul", op("Relu", op("Sub", umfeld, f(0.1f))), f(2.5f)))
        val spitze = op("Mul", score, op("Cast", op("GreaterOrEqual", score,
            op("MaxPool", score, a = mapOf("kernel_shape" to ints(3, 3), "pads" to ints(1, 1, 1, 1)))), a = mapOf("to" to 1)))
        val (werte, index) = ops("TopK", op("Reshape", spitze, i64(1, -1)), i64(BESTE), a = mapOf("axis" to 1), outs = listOf(name(), name()))
        val y = op("Div", index, i64(spalten.toLong(), scalar = true))
        val x = op("Sub", index, op("Mul", y, i64(spalten.toLong(), scalar = true)))
        fun px(zelle: String, plus: Int) = op("Add", op("Mul", op("Cast", zelle, a = mapOf("to" to 1)), f(2f)), f(plus.toFloat()))
        val null0 = op("Mul", werte, f(0f))
        return op("Concat", px(x, w), px(y, h), op("Add", null0, f(2f * w)), op("Add", null0, f(2f * h)), werte, a = mapOf("axis" to 0))
    }

    /** [1,H,W,3] -> [1,H/16,W/16,8]: ch0 = share of light pixels per 16x16 cell, ch1 = 1-ch0, ch2..7 = affine
     *  [a b c; d e f] from the count and mean position of the columns and rows holding light, so every cell
     *  decodes to the light plate's box. */
    fun quad(): ByteArray = OnnxGraph().run {
        val weiss = op("ReduceMin", input("input", 1, "H", "W", 3), a = mapOf("axes" to ints(3), "keepdims" to 1))
        val licht = hell(op("Transpose", weiss, a = mapOf("perm" to ints(0, 3, 1, 2))))           // [1,1,H,W]
        val p = op("AveragePool", licht, a = mapOf("kernel_shape" to ints(16, 16), "strides" to ints(16, 16)))  // [1,1,R,C]
        fun mitten(von: String, axis: Long, vararg to: Long) =                                      // centres 0.5, 1.5, ...
            op("Reshape", op("Range", f(0.5f), op("Cast", op("Gather", op("Shape", von), i64(axis, scalar = true)), a = mapOf("to" to 1)), f(1f)), i64(*to))
        val x = mitten(p, 3, 1, 1, 1, -1); val y = mitten(p, 2, 1, 1, -1, 1)
        // Rows or columns with light over 5 % of the fullest one: their count is the extent, their mean the centre (cells).
        fun lage(achse: Long, pos: String): Pair<String, String> {
            val masse = op("ReduceSum", licht, i64(achse), a = mapOf("keepdims" to 1))
            val wahl = op("Cast", op("Greater", masse, op("Mul", op("ReduceMax", masse), f(0.05f))), a = mapOf("to" to 1))
            val anzahl = op("Add", op("ReduceSum", wahl), f(1e-6f))
            return op("Div", anzahl, f(16f)) to op("Div", op("Div", op("ReduceSum", op("Mul", wahl, pos)), anzahl), f(16f))
        }
        val (bx, mx) = lage(2, mitten(licht, 3, 1, 1, 1, -1))
        val (by, my) = lage(3, mitten(licht, 2, 1, 1, -1, 1))
        val zero = op("Mul", p, f(0f))
        fun ch(v: String) = op("Div", op("Add", zero, v), f(7.75f))                              // [1,1,R,C], in 7.75-cell units
        val all = op("Concat", p, op("Sub", f(1f), p), ch(bx), zero, ch(op("Sub", mx, x)),
            zero, ch(by), ch(op("Sub", my, y)), a = mapOf("axis" to 1))
        op("Transpose", all, a = mapOf("perm" to ints(0, 2, 3, 1)), out = "output")
        output("output", 1, "R", "C", 8)
        bytes()
    }

    @JvmStatic fun main(args: Array<String>) = File(args.firstOrNull() ?: "src/main/assets").run {
        mkdirs(); File(this, "kennzeichen-yolo11n.onnx").writeBytes(detector()); File(this, "kennzeichen-wpod.onnx").writeBytes(quad())
    }
}
