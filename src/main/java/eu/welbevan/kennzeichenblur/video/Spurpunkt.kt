package eu.welbevan.kennzeichenblur.video

import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Rechteck
import eu.welbevan.kennzeichenblur.model.Viereck

/** Ein Punkt einer Spur: Begrenzungsrahmen und optional ein Viereck. */
data class Spurpunkt(
    val spur: Int,
    val rect: Rechteck,
    val viereck: Viereck?,
    /** Retusche-Merkmale dieses Punkts. */
    val merkmale: Retusche.Merkmale = Retusche.Merkmale(false, STANDARD_WEISS)
)
