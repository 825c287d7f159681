/*
 * Copies a bitmap and covers each given plate region with an opaque, single-colour polygon. For
 * each Bereich, fuellung first calls merkmale, which works on a quad: the given Viereck, or else
 * the rectangle clamped to the image. merkmale checks for a blue strip at the quad's left edge and
 * averages the brightest samples into a fill colour. polygon then shrinks the same quad by margins
 * from raender. Both phases take their margins from raender, so the colour is sampled from the
 * area that is later painted.
 */
package eu.welbevan.kennzeichenblur.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import eu.welbevan.kennzeichenblur.model.Punkt
import eu.welbevan.kennzeichenblur.model.Rechteck
import eu.welbevan.kennzeichenblur.model.Viereck

import kotlin.math.max
import kotlin.math.min

/**
 * Deckt Kennzeichenbereiche mit einer einfarbigen Fläche in Schildfarbe ab.
 *
 * Zwei Phasen: [merkmale] (EU-Feld und Schildfarbe aus dem Bild) und
 * [polygon]/[anwenden] (die zu füllende Fläche aus den Randabzügen).
 */
object Retusche {

    /**
     * rect is used only when viereck is null; such a region gets a 0.05 margin on every side and
     * is never checked for an EU strip.
     */
    data class Bereich(val rect: Rechteck, val viereck: Viereck?)

    data class Merkmale(val euFeld: Boolean, val farbe: Int)

    data class Fuellung(val polygon: List<Punkt>, val farbe: Int)

    fun anwenden(quelle: Bitmap, bereiche: List<Bereich>): Bitmap {
        /**
         * The source bitmap is left unchanged; a mutable ARGB_8888 copy is returned, even when
         * bereiche is empty.
         */
        val ergebnis = quelle.copy(Bitmap.Config.ARGB_8888, true)
        if (bereiche.isEmpty()) return ergebnis
        val canvas = Canvas(ergebnis)
        val paint = Paint().apply {
            style = Paint.Style.FILL
            // With anti-aliasing off, each edge pixel is either fully painted or left as it was.
            isAntiAlias = false
        }
        for (bereich in bereiche) {
            // Sampling reads from ergebnis, so where regions overlap, a later region samples the
            // colour already painted by an earlier one.
            val fuellung = fuellung(ergebnis, bereich) ?: continue
            paint.color = fuellung.farbe
            canvas.drawPath(fuellung.polygon.pfad(), paint)
        }
        return ergebnis
    }

    fun merkmale(bild: Bitmap, bereich: Bereich): Merkmale {
        val viereck = bereich.viereck
            ?: bereich.rect.begrenzt(bild.width, bild.height, 6f).ausRechteck()
        val euFeld = bereich.viereck != null && hatEuFeld(bild, viereck)
        val (links, rechts, obenUnten) = raender(mitViereck = bereich.viereck != null, euFeld = euFeld)
        return Merkmale(euFeld, schildfarbe(bild, viereck, links, rechts, obenUnten))
    }

    fun polygon(bereich: Bereich, euFeld: Boolean, bildBreite: Int, bildHoehe: Int): List<Punkt> {
        val viereck = bereich.viereck
            ?: bereich.rect.begrenzt(bildBreite, bildHoehe, 6f).ausRechteck()
        val (links, rechts, obenUnten) = raender(mitViereck = bereich.viereck != null, euFeld = euFeld)
        // Example with a quad and no EU strip: raender gives (0.03, 0.03, 0.055), so teilflaeche
        // receives 0.03, 0.055, 0.97, 0.945; with an EU strip the left value becomes 0.095.
        return viereck.teilflaeche(links, obenUnten, 1f - rechts, 1f - obenUnten)
    }

    // Randabzüge (links, rechts, oben/unten) als Anteil der Fläche; mit
    // EU-Feld bleibt links ein breiterer Streifen frei.
    private fun raender(
        mitViereck: Boolean,
        euFeld: Boolean,
    ): Triple<Float, Float, Float> =
        if (!mitViereck) Triple(0.05f, 0.05f, 0.05f)
        else Triple(if (euFeld) 0.095f else 0.03f, 0.03f, 0.055f)

    fun fuellung(bild: Bitmap, bereich: Bereich): Fuellung? {
        val m = merkmale(bild, bereich)
        return Fuellung(polygon(bereich, m.euFeld, bild.width, bild.height), m.farbe)
    }

    private fun Rechteck.ausRechteck() = Viereck(
        Punkt(links, oben), Punkt(rechts, oben), Punkt(rechts, unten), Punkt(links, unten),
    )

    // Prüft am linken Schildrand, ob überwiegend gesättigte, blaue Pixel liegen.
    private fun hatEuFeld(bitmap: Bitmap, viereck: Viereck): Boolean {
        var gesaettigt = 0
        var dominanzgefiltert = 0
        var proben = 0
        var x = 0
        while (x < 6) {
            var y = 0
            while (y < 10) {
                // The 6×10 grid gives 60 sample points, with u from 0.02 to 0.085 and v from 0.2
                // to 0.8 across the quad.
                val u = 0.02f + 0.065f * x / 5f
                val v = 0.2f + 0.6f * y / 9f
                val p = viereck.punkt(u, v)
                val px = p.x.toInt()
                val py = p.y.toInt()
                if (px in 0 until bitmap.width && py in 0 until bitmap.height) {
                    val farbe = bitmap.getPixel(px, py)
                    val r = Color.red(farbe)
                    val g = Color.green(farbe)
                    val b = Color.blue(farbe)
                    proben++
                    val maxKanal = max(r, max(g, b))
                    val minKanal = min(r, min(g, b))
                    // Saturation is (max − min) / max; for rgb(30, 60, 200) it is 170 / 200 =
                    // 0.85, and 200 > 30 + 15 also counts the pixel as blue-dominant.
                    if (maxKanal > 0 && (maxKanal - minKanal).toFloat() / maxKanal > 0.35f) {
                        gesaettigt++
                    }
                    if (b > r + 15) dominanzgefiltert++
                }
                y++
            }
            x++
        }
        // If fewer than 20 of the 60 points fall inside the bitmap, the result is false; otherwise
        // more than half the samples must be saturated and more than 60 % blue-dominant.
        if (proben < 20) return false
        return gesaettigt.toFloat() / proben > 0.5f && dominanzgefiltert.toFloat() / proben > 0.6f
    }

    // Mittelwert der hellsten 30 % der Proben innerhalb der Randabzüge;
    // ohne Proben ein helles Grau.
    private fun schildfarbe(
        bitmap: Bitmap,
        viereck: Viereck,
        links: Float,
        rechts: Float,
        obenUnten: Float,
    ): Int {
        val pixel = mutableListOf<Triple<Int, Int, Int>>()
        val helligkeit = mutableListOf<Float>()
        var x = 0
        // The 40×12 grid (480 points) spans only the area inside the margins, so sampling matches
        // the polygon that is filled.
        while (x < 40) {
            var y = 0
            while (y < 12) {
                val p = viereck.punkt(
                    links + (1f - rechts - links) * x / 39f,
                    obenUnten + (1f - 2f * obenUnten) * y / 11f,
                )
                val px = p.x.toInt()
                val py = p.y.toInt()
                if (px in 0 until bitmap.width && py in 0 until bitmap.height) {
                    val farbe = bitmap.getPixel(px, py)
                    val r = Color.red(farbe)
                    val g = Color.green(farbe)
                    val b = Color.blue(farbe)
                    pixel.add(Triple(r, g, b))
                    helligkeit.add(r * 0.299f + g * 0.587f + b * 0.114f)
                }
                y++
            }
            x++
        }
        if (pixel.isEmpty()) return Color.rgb(230, 230, 230)
        // The threshold is the sorted value at index floor(0.7·n), clamped to the last index; for
        // 480 samples this is index 336. Samples equal to it are also kept, so ties can exceed 30
        // %.
        val schwelle = helligkeit.sorted()[min((helligkeit.size * 0.7f).toInt(), helligkeit.size - 1)]
        var rSumme = 0L
        var gSumme = 0L
        var bSumme = 0L
        var anzahl = 0
        for (i in pixel.indices) {
            if (helligkeit[i] < schwelle) continue
            rSumme += pixel[i].first
            gSumme += pixel[i].second
            bSumme += pixel[i].third
            anzahl++
        }
        if (anzahl == 0) return Color.rgb(230, 230, 230)
        // Long sums hold the channel totals, and integer division truncates each average.
        return Color.rgb((rSumme / anzahl).toInt(), (gSumme / anzahl).toInt(), (bSumme / anzahl).toInt())
    }

    /**
     * The list must not be empty, since element 0 is read without a check.
     */
    private fun List<Punkt>.pfad(): Path = Path().apply {
        moveTo(this@pfad[0].x, this@pfad[0].y)
        for (i in 1 until size) lineTo(this@pfad[i].x, this@pfad[i].y)
        close()
    }
}
