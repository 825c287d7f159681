package eu.welbevan.kennzeichenblur.ui

/**
 * Zoom und Mittelpunkt des Bildausschnitts.
 * NaN bei mitteX/mitteY = kein Mittelpunkt gesetzt.
 */
internal data class Ansicht(
    val zoom: Float = 1f,
    val mitteX: Float = Float.NaN,
    val mitteY: Float = Float.NaN,
)
