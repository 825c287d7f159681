package eu.welbevan.kennzeichenblur.detect

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import eu.welbevan.kennzeichenblur.image.Skalierung
import eu.welbevan.kennzeichenblur.model.Punkt
import eu.welbevan.kennzeichenblur.model.Rechteck
import eu.welbevan.kennzeichenblur.model.Viereck

import java.io.Closeable
import java.nio.FloatBuffer

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Bestimmt das Viereck des Kennzeichens (Ecken) statt eines achsparallelen
 * Rechtecks innerhalb einer bereits gefundenen Box.
 *
 * Modell: WPOD-NET, Eingang [1,H,W,3] float32 RGB 0..1,
 * Ausgang [1,Zeilen,Spalten,8]:
 *  - Kanal 0: Objektwahrscheinlichkeit
 *  - Kanal 2..7: Affinparameter
 *
 * Die Ecken des Einheitsquadrats (um 0 zentriert) werden affin abgebildet,
 * 7,75-fach skaliert, auf die Zelle verschoben, durch die Rastergröße geteilt
 * und in Bildpixel zurückgerechnet.
 * Reihenfolge: links oben, rechts oben, rechts unten, links unten.
 */
class PlateQuad(context: Context) : Closeable {

    private val umgebung = OrtEnvironment.getEnvironment()
    private val sitzung: OrtSession
    private val eingangsName: String

    init {
        val modell = context.assets.open(MODELL_ASSET).use { it.readBytes() }
        val optionen = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(min(4, Runtime.getRuntime().availableProcessors()))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        sitzung = umgebung.createSession(modell, optionen)
        eingangsName = sitzung.inputNames.first()
    }

    /**
     * Bestimmt das Viereck für ein bereits gefundenes Kennzeichen-[box] im Bild.
     * Gibt null zurück, wenn keine Zelle über [schwelle] liegt, das Viereck nicht
     * zur Box passt oder ein Fehler auftritt; der Aufrufer fällt dann auf die Box zurück.
     */
    fun viereck(bild: Bitmap, box: Rechteck, schwelle: Float = SCHWELLE): Viereck? {
        return try {
            val roh = berechne(bild, box, schwelle) ?: return null
            // A quad that fails passtZu is logged and dropped, so the caller keeps the
            // axis-aligned box.
            roh.takeIf { it.passtZu(box) }
                ?: run { Log.i(TAG, "Viereck passt nicht zur Box, Rechteck trägt"); null }
        } catch (fehler: Throwable) { // Fehler nicht nach außen durchlassen
            Log.w(TAG, "Viereckbestimmung fehlgeschlagen, fällt auf die Box zurück", fehler)
            null
        }
    }

    @Throws(OrtException::class)
    private fun berechne(bild: Bitmap, box: Rechteck, schwelle: Float): Viereck? {
        // Ausschnitt um die Box, genug Luft für die Ecken
        val luftX = box.breite * LUFT_X
        val luftY = box.hoehe * LUFT_Y
        val l = (box.links - luftX).coerceAtLeast(0f).roundToInt()
        val o = (box.oben - luftY).coerceAtLeast(0f).roundToInt()
        val r = (box.rechts + luftX).coerceAtMost(bild.width.toFloat()).roundToInt()
        val u = (box.unten + luftY).coerceAtMost(bild.height.toFloat()).roundToInt()
        val breite = r - l
        val hoehe = u - o
        if (breite < 32 || hoehe < 32) return null

        // Auf ZIEL_KANTE kurze Seite skalieren, Seiten auf 16 runden (Modell-Raster)
        val f = ZIEL_KANTE / breite.coerceAtMost(hoehe).toFloat()
        val neuW = raster((breite * f).toInt())
        val neuH = raster((hoehe * f).toInt())

        val ausschnitt = Bitmap.createBitmap(bild, l, o, breite, hoehe)
        val vorskaliert = Skalierung.halbiertBis(ausschnitt, neuW, neuH)
        val skaliert = Bitmap.createScaledBitmap(vorskaliert, neuW, neuH, true)
        // createBitmap and createScaledBitmap may hand back their immutable input, so each bitmap
        // is recycled only when it is neither the caller's nor still needed.
        if (vorskaliert !== ausschnitt && vorskaliert !== skaliert) vorskaliert.recycle()
        if (ausschnitt !== bild && ausschnitt !== skaliert) ausschnitt.recycle()

        val eingabe = alsTensor(skaliert, neuW, neuH)
        if (skaliert !== bild) skaliert.recycle()

        val roh = OnnxTensor.createTensor(
            umgebung, eingabe,
            longArrayOf(1, neuH.toLong(), neuW.toLong(), 3),
        ).use { tensor ->
            sitzung.run(mapOf(eingangsName to tensor)).use { ergebnis ->
                @Suppress("UNCHECKED_CAST")
                ergebnis[0].value as Array<Array<Array<FloatArray>>> // [1][rows][cols][8]
            }
        }

        val feld = roh[0]
        // beste Zelle oberhalb der Schwelle suchen
        val zeilen = feld.size
        val spalten = feld[0].size
        var besteX = -1
        var besteY = -1
        // Because the search starts at schwelle, only cells strictly above it qualify. On ties,
        // the first cell in row-major order is kept.
        var bestWert = schwelle
        for (y in 0 until zeilen) {
            for (x in 0 until spalten) {
                val wert = feld[y][x][0]
                if (wert > bestWert) {
                    bestWert = wert
                    besteX = x
                    besteY = y
                }
            }
        }
        if (besteY < 0) return null // keine Zelle über der Schwelle, Box bleibt

        return rekonstruiere(
            feld[besteY][besteX], besteX, besteY, spalten, zeilen,
            breite, hoehe, l, o,
        )
    }

    private fun rekonstruiere(
        werte: FloatArray, zellX: Int, zellY: Int,
        spalten: Int, zeilen: Int, breite: Int, hoehe: Int, l: Int, o: Int,
    ): Viereck {
        // Affinparameter aus den Kanälen 2..7: [a b c; d e f]
        val tla = max(werte[2], 0f); val tlb = werte[3]; val tlc = werte[4]
        val tld = werte[5]; val tle = max(werte[6], 0f); val tlf = werte[7]

        val ecken = arrayOf(
            floatArrayOf(-0.5f, -0.5f), // links oben
            floatArrayOf(0.5f, -0.5f),  // rechts oben
            floatArrayOf(0.5f, 0.5f),   // rechts unten
            floatArrayOf(-0.5f, 0.5f),  // links unten
        )
        // The corner is scaled by SEITE into cell units and shifted to the cell centre. It is then
        // divided by the grid size and multiplied by the unresized crop size, so f drops out.
        // Example: upx 0.5 in cell 10 of 38 columns with breite 220 gives l + 14.375 / 38 * 220 ≈
        // l + 83.2.
        val punkte = ecken.map { (ex, ey) ->
            val upx = tla * ex + tlb * ey + tlc
            val upy = tld * ex + tle * ey + tlf
            // in Pixel des Vollbildes zurückrechnen
            val px = l + (upx * SEITE + zellX + 0.5f) / spalten * breite
            val py = o + (upy * SEITE + zellY + 0.5f) / zeilen * hoehe
            Punkt(px, py)
        }
        return Viereck(punkte[0], punkte[1], punkte[2], punkte[3]) // LO, RO, RU, LU
    }

    /** RGB float32 in HWC-Reihenfolge (WPOD-Eingang), normiert 0..1. */
    private fun alsTensor(bild: Bitmap, w: Int, h: Int): FloatBuffer {
        val pixel = IntArray(w * h)
        bild.getPixels(pixel, 0, w, 0, 0, w, h)
        val puffer = FloatBuffer.allocate(3 * w * h)
        val feld = puffer.array()
        // In HWC layout, the three colours of a pixel are adjacent: red at i*3, then green, then
        // blue.
        for (i in pixel.indices) {
            val farbe = pixel[i]
            feld[i * 3] = ((farbe shr 16) and 0xFF) / 255f
            feld[i * 3 + 1] = ((farbe shr 8) and 0xFF) / 255f
            feld[i * 3 + 2] = (farbe and 0xFF) / 255f
        }
        return puffer
    }

    private fun raster(wert: Int): Int {
        val begrenzt = wert.coerceIn(RASTER, MAX_KANTE)
        // The value is clamped to 16..608 and then rounded up to a multiple of 16, so 300 becomes
        // 304 and 304 stays 304. Because 608 is itself a multiple of 16, the result never exceeds
        // it.
        return begrenzt + (RASTER - begrenzt % RASTER) % RASTER
    }

    override fun close() {
        sitzung.close()
    }

    private companion object {
        const val TAG = "PlateQuad"
        const val MODELL_ASSET = "kennzeichen-wpod.onnx"
        const val ZIEL_KANTE = 288
        const val MAX_KANTE = 608
        const val RASTER = 16
        const val SEITE = 7.75f
        const val SCHWELLE = 0.5f
        const val ALPHA = 0.5f
        /** Luft um die Box, relativ zu deren Breite bzw. Höhe. */
        const val LUFT_X = 0.6f
        const val LUFT_Y = 1.2f
    }
}
