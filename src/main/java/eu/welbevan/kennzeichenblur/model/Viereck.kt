package eu.welbevan.kennzeichenblur.model

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Beliebiges Viereck aus vier Eckpunkten.
 */
data class Viereck(
    val linksOben: Punkt,
    val rechtsOben: Punkt,
    val rechtsUnten: Punkt,
    val linksUnten: Punkt,
) {
    /** Bilineare Abbildung von (u, v) auf einen Punkt im Viereck. */
    fun punkt(u: Float, v: Float): Punkt {
        // The weights sum to 1: (0,0) gives linksOben, (1,1) rechtsUnten, (0.5,0.5) the mean of
        // all corners.
        val a = (1f - u) * (1f - v)
        val b = u * (1f - v)
        val c = u * v
        val d = (1f - u) * v
        return Punkt(
            linksOben.x * a + rechtsOben.x * b + rechtsUnten.x * c + linksUnten.x * d,
            linksOben.y * a + rechtsOben.y * b + rechtsUnten.y * c + linksUnten.y * d,
        )
    }

    /** Ausschnitt innerhalb eines Parameterbereichs, Ecken in Randreihenfolge. */
    fun teilflaeche(vonU: Float, vonV: Float, bisU: Float, bisV: Float): List<Punkt> =
        listOf(
            punkt(vonU, vonV),
            punkt(bisU, vonV),
            punkt(bisU, bisV),
            punkt(vonU, bisV),
        )

    /** Ecken in fester Randreihenfolge. */
    val ecken: List<Punkt>
        get() = listOf(linksOben, rechtsOben, rechtsUnten, linksUnten)

    /** Multipliziert jede Ecke mit [faktor]. */
    fun skaliert(faktor: Float): Viereck =
        Viereck(linksOben * faktor, rechtsOben * faktor, rechtsUnten * faktor, linksUnten * faktor)

    /** Fläche nach der Gaußschen Flächenformel. */
    val flaeche: Float
        get() {
            var summe = 0f
            val ecken = this.ecken
            for (i in ecken.indices) {
                val a = ecken[i]
                // Wrap to the first corner to close the polygon.
                val b = ecken[(i + 1) % ecken.size]
                summe += a.x * b.y - b.x * a.y
            }
            // abs drops the sign set by winding direction; the formula assumes non-crossing edges.
            return abs(summe) / 2f
        }

    /** Mittelwert der vier Ecken. */
    val mitte: Punkt
        get() = Punkt(
            x = ecken.map { it.x }.average().toFloat(),
            y = ecken.map { it.y }.average().toFloat(),
        )

    /** Prüft, ob Mitte und Fläche zur Erkennungsbox passen. Wird mit der Bbox-Größe skaliert. */
    fun passtZu(box: Rechteck): Boolean {
        val mitte = mitte
        val boxFlaeche = box.breite * box.hoehe
        // Zero-area boxes are rejected. A 100×40 box needs a quad area of at least 1200.
        return boxFlaeche > 0f &&
                mitte.x in box.links..box.rechts &&
                mitte.y in box.oben..box.unten &&
                flaeche >= boxFlaeche * MIN_ANTEIL
    }

    /** Erkennt klare Verschiebung oder Formänderung gegenüber [anderes]. */
    fun weichtAbVon(anderes: Viereck, box: Rechteck): Boolean {
        val verschiebung = hypot(
            (mitte.x - anderes.mitte.x).toDouble(),
            (mitte.y - anderes.mitte.y).toDouble(),
        ).toFloat()
        val kleiner = min(flaeche, anderes.flaeche)
        val groesser = max(flaeche, anderes.flaeche)
        // Deviates if the centre moves more than a quarter of the box width or the areas differ by
        // over 1.5×, e.g. 1000 vs 1600. Testing kleiner <= 0 first avoids dividing by zero.
        return verschiebung > box.breite / 4f ||
                kleiner <= 0f ||
                groesser / kleiner > 1.5f
    }

    companion object {
        /** Mindestanteil der Viereckfläche an der Fläche der Box. */
        const val MIN_ANTEIL = 0.3f
    }
}
