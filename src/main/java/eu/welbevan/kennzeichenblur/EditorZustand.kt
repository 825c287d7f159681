package eu.welbevan.kennzeichenblur

import android.graphics.Bitmap
import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Kasten
import eu.welbevan.kennzeichenblur.model.Rechteck

/**
 * Immutable; kaesten and the counts are recomputed on every access.
 */
data class EditorZustand(
    val bild: Bitmap? = null,
    val arbeitet: Boolean = false,
    val arbeitText: String = "",
    /** Automatisch gefundene Kästen. */
    val funde: List<Kasten> = emptyList(),
    /** IDs der verworfenen Funde. */
    val verworfen: Set<Long> = emptySet(),
    /** IDs → nachjustiertes Rechteck. */
    val angepasst: Map<Long, Rechteck> = emptyMap(),
    /** Manuell eingezeichnete Kästen. */
    val manuelle: List<Kasten> = emptyList(),
    /** ID → Füllungsart. */
    val fuellungen: Map<Long, Retusche.Fuellung> = emptyMap(),
    /** Mindest-Score der automatisch gefundenen Kästen. */
    val schwelle: Float = 0.25f,
    /** Aktuell ausgewählter (markierter) Kasten. */
    val auswahl: Long? = null,
    val meldung: String? = null
) {
    /** Die tatsächlich zu übermalenden Kästen (inkl. manueller). */
    val kaesten: List<Kasten>
        get() = funde
            .filter { it.id !in verworfen }
            // Mit aktuell eingestellter Schärfe rausfiltern – aber vom Nutzer gezogenen
            // (angepassten) Bereich weiter drüberlegen.
            .filter {
                (it.score ?: 0f) >= schwelle || it.id in angepasst
            }
            .map { k -> angepasst[k.id]?.let { k.copy(rect = it) } ?: k }
            .plus(manuelle)

    /** Ist ein Bild geladen. */
    val hatBild: Boolean get() = bild != null

    /**
     * Counts only the filtered result. For example, with threshold 0.25 a find scoring 0.2 is
     * dropped unless it was adjusted, and a missing score counts as 0.
     */
    val anzahlErkannt: Int get() = kaesten.count { !it.istManuell }
    val anzahlManuell: Int get() = manuelle.size
}
