package eu.welbevan.kennzeichenblur.model

/** Ein Punkt in Bildpixeln. */
data class Punkt(val x: Float, val y: Float) {
    operator fun times(faktor: Float) = Punkt(x * faktor, y * faktor)
}
