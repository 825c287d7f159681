package eu.welbevan.kennzeichenblur.video

/**
 * Ein ausgewertetes Video: Anzeigegröße (nach Drehung), Drehung laut Container, Länge,
 * Abstand der ausgewerteten Frames und die daraus gebaute [Zeitleiste].
 */
data class Aufnahme(
    val breite: Int,
    val hoehe: Int,
    val drehung: Int,
    val dauerUs: Long,
    val abstandUs: Long,
    val zeitleiste: Zeitleiste,
)
