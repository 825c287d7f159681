/*
 * Finds number plates in a Bitmap using a single ONNX Runtime session that is built once from an
 * asset. erkenne scales the image proportionally into a 640x640 grey-bordered frame and turns it
 * into a planar RGB float tensor. It runs the session, then decodes the [1][5][N] output back into
 * source-pixel rectangles and removes overlaps with greedy NMS. The scale and offsets computed in
 * erkenne are the only link between letterbox and decodiere, which inverts exactly that mapping.
 * close releases the session, so erkenne must not be called afterwards.
 */
package eu.welbevan.kennzeichenblur.detect

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import eu.welbevan.kennzeichenblur.image.Skalierung
import eu.welbevan.kennzeichenblur.model.Rechteck

import java.io.Closeable
import java.nio.FloatBuffer

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * On-Device-Kennzeichendetektion.
 *
 * Modell: „kennzeichen-yolo11n". Eingang [1,3,640,640] float32 RGB 0..1,
 * Ausgang [1,5,N] (cx, cy, w, h, score).
 *
 * Vorverarbeitung als Letterbox: proportional skalieren, auf 640x640 mittig
 * einpassen, Rand-Grau 114.
 */
class PlateDetector(context: Context) : Closeable {

    private val umgebung = OrtEnvironment.getEnvironment()
    private val sitzung: OrtSession

    private val eingangsName: String

    init {
        val modell = context.assets.open(MODELL_ASSET).use { it.readBytes() }
        val optionen = OrtSession.SessionOptions().apply {
            // Caps intra-op threads at four, or fewer on devices with fewer cores.
            setIntraOpNumThreads(min(4, Runtime.getRuntime().availableProcessors()))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        sitzung = umgebung.createSession(modell, optionen)
        // Only the first input name is fed, so the model is expected to have exactly one input.
        eingangsName = sitzung.inputNames.first()
    }

    /**
     * Erkennt Kennzeichen in [bild]. Gibt Rechtecke in Pixel-Koordinaten des
     * Vollbildes zurück (bereits auf die Quellgröße zurückgerechnet).
     */
    fun erkenne(bild: Bitmap, minScore: Float = MIN_SCORE, iouSchwelle: Float = IOU): List<Fund> {
        // Letterbox: Skalierung und Versatz für die Rückrechnung merken.
        val skala = minOf(KANTE / bild.width.toFloat(), KANTE / bild.height.toFloat())
        val neuW = (bild.width * skala).roundToInt()
        val neuH = (bild.height * skala).roundToInt()
        // Example: a 1920x1080 image gives skala = min(0.333, 0.593) = 0.333, neuW 640, neuH 360,
        // versatzX 0 and versatzY 140, which centres the image vertically.
        val versatzX = (KANTE - neuW) / 2
        val versatzY = (KANTE - neuH) / 2

        val rahmen = letterbox(bild, neuW, neuH, versatzX, versatzY)
        val eingabe = alsTensor(rahmen)
        // The frame can be recycled here because alsTensor has already copied every pixel into the
        // float buffer.
        rahmen.recycle()

        // The output is read into a Kotlin array inside both use blocks, so it remains available
        // after the tensor and the result are closed.
        val roh = OnnxTensor.createTensor(umgebung, eingabe, longArrayOf(1, 3, KANTE.toLong(), KANTE.toLong())).use { tensor ->
            sitzung.run(mapOf(eingangsName to tensor)).use { ergebnis ->
                @Suppress("UNCHECKED_CAST")
                ergebnis[0].value as Array<Array<FloatArray>> // [1][5][N]
            }
        }

        val kandidaten = decodiere(roh[0], skala, versatzX, versatzY, bild, minScore)
        return nms(kandidaten, iouSchwelle)
    }

    private fun letterbox(bild: Bitmap, neuW: Int, neuH: Int, versatzX: Int, versatzY: Int): Bitmap {
        // erst grob halbieren (beschleunigt klein skalieren erheblich), dann exakt
        val vorskaliert = Skalierung.halbiertBis(bild, neuW, neuH)
        val ergebnis = Bitmap.createBitmap(KANTE, KANTE, Bitmap.Config.ARGB_8888)
        val leinwand = Canvas(ergebnis)
        leinwand.drawColor(Color.rgb(114, 114, 114))
        val rand = Paint(Paint.FILTER_BITMAP_FLAG)
        leinwand.drawBitmap(
            vorskaliert, null,
            Rect(versatzX, versatzY, versatzX + neuW, versatzY + neuH), rand,
        )
        // halbiertBis may return the caller's bitmap itself, so only an intermediate copy is
        // recycled.
        if (vorskaliert !== bild) vorskaliert.recycle()
        return ergebnis
    }

    /** RGB float32 in CHW-Reihenfolge, normiert 0..1 (kein Mean/Std bei diesem Modell). */
    private fun alsTensor(rahmen: Bitmap): FloatBuffer {
        val pixel = IntArray(KANTE * KANTE)
        rahmen.getPixels(pixel, 0, KANTE, 0, 0, KANTE, KANTE)
        val puffer = FloatBuffer.allocate(3 * KANTE * KANTE)
        val feld = puffer.array()
        val ebene = KANTE * KANTE
        // Each ARGB int is split into R, G and B planes at offsets 0, ebene and 2*ebene, and alpha
        // is dropped.
        for (i in pixel.indices) {
            val farbe = pixel[i]
            feld[i] = ((farbe shr 16) and 0xFF) / 255f
            feld[ebene + i] = ((farbe shr 8) and 0xFF) / 255f
            feld[2 * ebene + i] = (farbe and 0xFF) / 255f
        }
        return puffer
    }

    private fun decodiere(
        ausgang: Array<FloatArray>, skala: Float, versatzX: Int, versatzY: Int,
        bild: Bitmap, minScore: Float,
    ): List<Fund> {
        val cx = ausgang[0]
        val cy = ausgang[1]
        val w = ausgang[2]
        val h = ausgang[3]
        val score = ausgang[4]
        val funde = ArrayList<Fund>()
        for (i in score.indices) {
            val s = score[i]
            if (s < minScore) continue
            // Converts centre and size into corners, removes the letterbox offset and divides by
            // the scale. With cx 320, w 64, versatzX 0 and skala 1/3, the box runs from x 864 to
            // 1056 in the source.
            val rechteck = Rechteck(
                (cx[i] - w[i] / 2f - versatzX) / skala,
                (cy[i] - h[i] / 2f - versatzY) / skala,
                (cx[i] + w[i] / 2f - versatzX) / skala,
                (cy[i] + h[i] / 2f - versatzY) / skala,
            ).begrenzt(bild.width, bild.height, 2f)
            funde.add(Fund(rechteck, s))
        }
        return funde
    }

    private fun nms(funde: List<Fund>, schwelle: Float): List<Fund> {
        // Sorting by descending score makes the greedy pass keep the strongest box of each
        // overlapping group. A candidate survives only if its IoU with every kept box is at most
        // the threshold.
        val absteigend = if (funde.size > 1) funde.sortedByDescending { it.score } else funde
        val behalten = ArrayList<Fund>()
        for (kandidat in absteigend) {
            if (behalten.none { iou(it.rect, kandidat.rect) > schwelle }) {
                behalten += kandidat
            }
        }
        return behalten
    }

    private fun iou(a: Rechteck, b: Rechteck): Float {
        val schnittLinks = max(a.links, b.links)
        val schnittOben = max(a.oben, b.oben)
        val schnittRechts = min(a.rechts, b.rechts)
        val schnittUnten = min(a.unten, b.unten)
        val schnitt = max(0f, schnittRechts - schnittLinks) * max(0f, schnittUnten - schnittOben)
        // Two 10x10 boxes offset by 5 in x give an intersection of 50 and a union of 150, so IoU
        // is 0.33 and both boxes are kept at 0.45. A zero union returns 0 instead of dividing.
        val vereinigung = a.breite * a.hoehe + b.breite * b.hoehe - schnitt
        return if (vereinigung <= 0f) 0f else schnitt / vereinigung
    }

    override fun close() {
        sitzung.close()
    }

    companion object {
        const val MODELL_ASSET = "kennzeichen-yolo11n.onnx"
        const val KANTE = 640
        /** Mindest-Score, ab dem ein Kandidat als Fund gilt. */
        const val MIN_SCORE = 0.10f
        /** Überlappungsschwelle für die NMS. */
        const val IOU = 0.45f
    }
}
