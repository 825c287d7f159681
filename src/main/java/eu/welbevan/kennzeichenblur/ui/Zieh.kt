package eu.welbevan.kennzeichenblur.ui

import androidx.compose.ui.geometry.Offset
import eu.welbevan.kennzeichenblur.model.Ecke
import eu.welbevan.kennzeichenblur.model.Rechteck

/** Laufende Zeigergeste. */
internal sealed interface Zieh {

    /** Rechteck wird neu aufgezogen. */
    data class Neu(val ab: Offset, val bis: Offset) : Zieh

    /** Rechteck wird an einer Ecke verformt (Startstand + Ecke). */
    data class Skalieren(val id: Long, val ecke: Ecke, val start: Rechteck) : Zieh

    /** Rechteck wird verschoben (Startstand + Griffpunkt). */
    data class Verschieben(val id: Long, val start: Rechteck, val ab: Offset) : Zieh
}
