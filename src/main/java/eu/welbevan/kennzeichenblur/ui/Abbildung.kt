package eu.welbevan.kennzeichenblur.ui

import androidx.compose.ui.geometry.Offset

// Hilfsfunktionen zur Umrechnung Ansichtskoordinaten <-> Bildkoordinaten.

/**
 * Beschreibt, wie ein Bild innerhalb der Ansicht dargestellt wird.
 * skalierung = Faktor Bild-Pixel -> Ansicht; versatzX/Y = Start des Bildes in der Ansicht.
 */
internal data class Abbildung(val skalierung: Float, val versatzX: Float, val versatzY: Float) {

    /** Rechnet einen Ansichtspunkt in Bildkoordinaten um. */
    fun zuBild(punkt: Offset): Offset = Offset(
        (punkt.x - versatzX) / skalierung,
        (punkt.y - versatzY) / skalierung,
    )

    /** Rechnet Bildkoordinaten in Ansichtskoordinaten um. */
    fun zuAnsicht(x: Float, y: Float): Offset =
        Offset(versatzX + x * skalierung, versatzY + y * skalierung)
}
