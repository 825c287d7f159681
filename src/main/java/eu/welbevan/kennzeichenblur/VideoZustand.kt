package eu.welbevan.kennzeichenblur

import android.graphics.Bitmap
import android.net.Uri
import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Kasten
import eu.welbevan.kennzeichenblur.video.Aufnahme

data class VideoZustand(
    /** Woher es stammt. */
    val quelle: Uri? = null,

    val arbeitet: Boolean = false,
    val arbeitText: String = "",
    val anteil: Float = 0f,

    // --- Bearbeiten ---------------------------------------------------------
    val aufnahme: Aufnahme? = null,

    /** Je Stützstelle: Anzahl der zu verpfeffernden Bereiche. */
    val fundzahlen: List<Int> = emptyList(),

    /** Und die Stützstelle, die gerade vor uns liegt. */
    val index: Int = 0,
    val bild: Bitmap? = null,
    val kaesten: List<Kasten> = emptyList(),
    val auswahl: Long? = null,

    val fuellungen: Map<Long, Retusche.Fuellung> = emptyMap(),

    val meldung: String? = null,
) {
    val hatVideo: Boolean get() = aufnahme != null

    val anzahlStellen: Int get() = aufnahme?.zeitleiste?.stuetzstellen?.size ?: 0
    /**
     * Counts per point [2, 0, 3] give 5 areas. ohneFund is then 1.
     */
    val anzahlBereiche: Int get() = fundzahlen.sum()
    /**
     * With no recording, or index outside the timeline, this is 0 rather than an exception.
     */
    val zeitUs: Long get() = aufnahme?.zeitleiste?.stuetzstellen?.getOrNull(index)?.zeitUs ?: 0L

    /** Stützstellen, an denen sich nichts findet. */
    val ohneFund: Int get() = fundzahlen.count { it == 0 }
}
