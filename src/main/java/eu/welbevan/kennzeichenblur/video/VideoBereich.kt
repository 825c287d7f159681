package eu.welbevan.kennzeichenblur.video

import eu.welbevan.kennzeichenblur.image.Retusche

/** Ein Bereich einer Spur mit seiner Füllfarbe. */
data class VideoBereich(
    val spur: Int,
    val bereich: Retusche.Bereich,
    val euFeld: Boolean,
    val farbe: Int
)
