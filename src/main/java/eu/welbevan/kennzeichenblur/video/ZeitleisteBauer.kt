package eu.welbevan.kennzeichenblur.video

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import eu.welbevan.kennzeichenblur.detect.PlateDetector
import eu.welbevan.kennzeichenblur.detect.PlateQuad
import eu.welbevan.kennzeichenblur.image.Retusche

import java.io.Closeable

/**
 * Baut aus einem Video eine [Aufnahme]: durchläuft die Frames, erkennt Kennzeichen
 * mit dem [PlateDetector] und ordnet die Funde über [Zeitleiste.zuordnen] den
 * Spuren des vorigen Frames zu.
 *
 * Spuren, die weniger als [MINDEST_SICHTUNGEN]-mal gesehen wurden, werden als
 * Einzelsichtungen verworfen.
 */
class ZeitleisteBauer(private val context: Context) : Closeable {

    private val detektor by lazy { PlateDetector(context) }
    private val viereckSucher by lazy { PlateQuad(context) }

    /**
     * Wertet das Video aus.
     *
     * @param abstandUs Zeitabstand zwischen zwei ausgewerteten Frames in Mikrosekunden.
     * @param mindestScore untere Grenze der Detektor-Konfidenz.
     * @param abbruch Abbruchabfrage, wird an [VideoFrames.durchlaufen] weitergereicht.
     * @param fortschritt Aufrufe mit 0f..1f (relativ zur Videodauer), nur wenn die
     *   Videodauer bekannt ist.
     * @param frame Frame mit Zeitstempel; das Bitmap wird danach recycelt.
     */
    fun bauen(
        uri: Uri,
        abstandUs: Long = 200_000L,
        mindestScore: Float = 0.25f,
        abbruch: () -> Boolean = { false },
        fortschritt: (Float) -> Unit = {},
        frame: (Long, Bitmap) -> Unit = { _, _ -> },
    ): Aufnahme = VideoFrames(context, uri).use { frames ->
        val stuetzstellen = mutableListOf<Stuetzstelle>()
        var letzte = emptyList<Spurpunkt>()
        var funde = 0
        var zaehler = 0
        frames.durchlaufen(abstandUs, abbruch) { (zeitUs, bitmap) ->
            try {
                val gefunden = detektor.erkenne(bitmap)
                    .filter { it.score >= mindestScore }
                    .sortedByDescending { it.score }
                    .map { f ->
                        val viereck = viereckSucher.viereck(bitmap, f.rect)
                        val bereich = Retusche.Bereich(f.rect, viereck)
                        Triple(f.rect, viereck, Retusche.merkmale(bitmap, bereich))
                    }
                funde += gefunden.size
                // Each call of the lambda yields a fresh track number, counting up from 0 across
                // the whole video.
                val punkte = Zeitleiste.zuordnen(letzte, gefunden) { zaehler++ }
                stuetzstellen.add(Stuetzstelle(zeitUs, punkte))
                // The next frame is matched only against the points of this frame.
                letzte = punkte
                frame(zeitUs, bitmap)
                // An unknown duration (0 or less) would make the division meaningless, so progress
                // is then never reported.
                if (frames.dauerUs > 0) {
                    fortschritt((zeitUs.toFloat() / frames.dauerUs).coerceIn(0f, 1f))
                }
            } finally {
                // Recycled even when detection or a callback throws, so a `frame` callback that
                // wants to keep the bitmap must copy it.
                bitmap.recycle()
            }
        }

        // Filtering has to wait for the last frame because sightings are counted over the whole
        // video.
        val filtriert = ohneEinzelsichtungen(stuetzstellen)
        val zeitleiste = Zeitleiste(filtriert)
        Log.i(TAG, "${stuetzstellen.size} Stützstellen, $funde Funde, " +
            "${zeitleiste.anzahlSpuren} Spuren nach Filter")
        Aufnahme(frames.anzeigeBreite, frames.anzeigeHoehe, frames.drehung,
            frames.dauerUs, abstandUs, zeitleiste)
    }

    /** Streicht Sichtungen von Spuren mit weniger als [MINDEST_SICHTUNGEN]. */
    private fun ohneEinzelsichtungen(stellen: List<Stuetzstelle>): List<Stuetzstelle> {
        val haeufigkeit = mutableMapOf<Int, Int>()
        for (stelle in stellen) for (punkt in stelle.punkte) {
            haeufigkeit[punkt.spur] = (haeufigkeit[punkt.spur] ?: 0) + 1
        }
        // With MINDEST_SICHTUNGEN = 2, a track seen in a single frame is removed from every frame.
        val verworfen = haeufigkeit.count { it.value < MINDEST_SICHTUNGEN }
        if (verworfen > 0) {
            Log.i(TAG, "$verworfen Spuren mit weniger als $MINDEST_SICHTUNGEN Sichtungen verworfen")
        }
        return stellen.map { stelle ->
            stelle.copy(punkte = stelle.punkte.filter {
                (haeufigkeit[it.spur] ?: 0) >= MINDEST_SICHTUNGEN
            })
        }
    }

    /**
     * Each close runs separately so a failure in one still closes the other. Touching a lazy value
     * that was never used creates it here.
     */
    override fun close() {
        runCatching { detektor.close() }
        runCatching { viereckSucher.close() }
    }

    private companion object {
        const val TAG = "ZeitleisteBauer"

        /** Spuren mit weniger Sichtungen gelten als Einzelsichtungen und fallen raus. */
        const val MINDEST_SICHTUNGEN = 2
    }
}
