/*
 * Drives the video editing flow through one StateFlow of VideoZustand. Loading builds a timeline
 * of support points, each with tracked plate points, on a background thread. The user then pages
 * through those points, and each one opens its frame bitmap from the source together with editable
 * boxes. Editing a box recomputes the timeline entry of the current point only. Export writes the
 * video to a cache file and hands it to VideoStore. One Job in auftrag holds the running work and
 * each new task cancels the previous one. The plain flag abbrechen is polled by the timeline
 * builder and the export. Frame bitmaps are recycled when replaced or on closing.
 */
package eu.welbevan.kennzeichenblur

import android.app.Application
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.kennzeichenblur.detect.PlateQuad
import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Kasten
import eu.welbevan.kennzeichenblur.model.Rechteck
import eu.welbevan.kennzeichenblur.video.Spurpunkt
import eu.welbevan.kennzeichenblur.video.Stuetzstelle
import eu.welbevan.kennzeichenblur.video.VideoExport
import eu.welbevan.kennzeichenblur.video.VideoStore
import eu.welbevan.kennzeichenblur.video.Zeitleiste
import eu.welbevan.kennzeichenblur.video.ZeitleisteBauer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "KennzeichenBlur"

class VideoViewModel(anwendung: Application) : AndroidViewModel(anwendung) {

    /**
     * Only this class writes the state; the UI sees the read-only view.
     */
    private val _zustand = MutableStateFlow(VideoZustand())
    val zustand: StateFlow<VideoZustand> = _zustand.asStateFlow()

    /**
     * The detector is created on first use in fuellungenFuer or mitKaesten and closed in
     * onCleared.
     */
    private val viereckSucher: PlateQuad by lazy { PlateQuad(getApplication()) }
    /**
     * Box ids keep counting across points and videos, so ids stay unique for the lifetime of the
     * model; reopening a point gives its boxes fresh ids.
     */
    private var naechsteId = 1L
    private var auftrag: Job? = null

    // --- Video öffnen: Frames einlesen und Zeitleiste bauen -----------------

    private var abbrechen = false

    fun videoLaden(uri: Uri) {
        auftrag?.cancel()
        abbrechen = false
        // The whole state is replaced, so the previous video's timeline, boxes and message are
        // dropped.
        _zustand.value = VideoZustand(
            quelle = uri,
            arbeitet = true,
            arbeitText = "Video wird durchsucht …",
        )
        auftrag = viewModelScope.launch {
            try {
                val aufnahme = withContext(Dispatchers.Default) {
                    // use closes the builder even when building throws or is cancelled.
                    ZeitleisteBauer(getApplication()).use { bauer ->
                        bauer.bauen(
                            uri = uri,
                            abbruch = { abbrechen },
                            fortschritt = { x ->
                                _zustand.update { it.copy(anteil = x) }
                            },
                        )
                    }
                }
                // A cancel request during building discards the builder's result and returns to
                // the empty state.
                if (abbrechen) {
                    _zustand.value = VideoZustand(meldung = "Abgebrochen.")
                    return@launch
                }
                // For example, counts of 2, 0 and 1 give the message "2 von 3 Stellen mit
                // Kennzeichen".
                val fundzahlen = aufnahme.zeitleiste.stuetzstellen.map { it.punkte.size }
                _zustand.update {
                    it.copy(
                        arbeitet = false,
                        arbeitText = "",
                        anteil = 0f,
                        aufnahme = aufnahme,
                        fundzahlen = fundzahlen,
                        meldung = "${fundzahlen.count { n -> n > 0 }} von ${fundzahlen.size} Stellen " +
                            "mit Kennzeichen. Bitte durchblättern.",
                    )
                }
                // This is the last step of the loading job. stelleOeffnen cancels that job and
                // starts its own, and since nothing follows here the cancel only ends this
                // coroutine.
                stelleOeffnen(0)
            } catch (e: CancellationException) {
                // java.util.concurrent.CancellationException is the JVM type of coroutine
                // cancellation, so a job cancelled by a new load or by schliessen is passed on
                // instead of being reported as an error.
                throw e
            } catch (e: Throwable) {
                Log.e(TAG, "Video konnte nicht verarbeitet werden", e)
                // For example, an exception without a message is shown by its class name.
                _zustand.value = VideoZustand(
                    meldung = "Fehler: ${e.message ?: e.javaClass.simpleName}",
                )
            }
        }
    }

    /** Abbruch. Der Merker wird von Zeitleistenbau und Export abgefragt. */
    fun abbrechen() {
        // Only the flag is set; the job stops when it next polls it, and until then the state
        // stays busy.
        abbrechen = true
        _zustand.update { it.copy(arbeitText = "Wird abgebrochen …") }
    }

    // --- Durchblättern der Stützstellen -------------------------------------

    fun weiter() = stelleOeffnen(_zustand.value.index + 1)

    /**
     * Indices past either end are ignored by stelleOeffnen, so paging stops at the first and last
     * point.
     */
    fun zurueck() = stelleOeffnen(_zustand.value.index - 1)

    /** Springt zur nächsten Stelle ohne gefundenes Kennzeichen, notfalls von vorn. */
    fun naechsteOhneFund() {
        val z = _zustand.value
        if (z.fundzahlen.isEmpty()) return
        val start = z.index + 1
        // The search runs forward first and then wraps around. For example, counts [0,2,1,0] with
        // index 3 search from 4, find nothing, wrap and land on 0. With [1,0,1] and index 1 the
        // wrap returns to index 1 itself.
        val ziel = ((start until z.fundzahlen.size).firstOrNull { z.fundzahlen[it] == 0 }
            ?: (0 until start).firstOrNull { z.fundzahlen[it] == 0 })
        if (ziel == null) {
            _zustand.update { it.copy(meldung = "Keine Stelle ohne Bereich.") }
            return
        }
        stelleOeffnen(ziel)
    }

    /** Öffnet eine Stützstelle: Frame nachziehen und ihre Kästen anlegen. */
    fun stelleOeffnen(index: Int) {
        val z = _zustand.value
        val aufnahme = z.aufnahme ?: return
        val quelle = z.quelle ?: return
        val stuetzstellen = aufnahme.zeitleiste.stuetzstellen
        // Without a video, or with an index out of range, the call does nothing and leaves the
        // state as it is.
        if (index !in stuetzstellen.indices) return
        val stelle = stuetzstellen[index]
        // Any running job is cancelled, so a slower fetch for a previously chosen point cannot
        // overwrite this one.
        auftrag?.cancel()
        _zustand.update { it.copy(arbeitet = true, arbeitText = "Frame wird geholt …") }
        auftrag = viewModelScope.launch {
            val bild = withContext(Dispatchers.IO) {
                runCatching {
                    MediaMetadataRetriever().use { mmr ->
                        mmr.setDataSource(getApplication(), quelle)
                        // OPTION_CLOSEST asks for the frame nearest to the time, not just the
                        // nearest sync frame.
                        mmr.getFrameAtTime(stelle.zeitUs, MediaMetadataRetriever.OPTION_CLOSEST)
                    }
                }.getOrNull()
            }
            if (bild == null) {
                // On failure the previous point, frame and boxes stay in place.
                _zustand.update { it.copy(arbeitet = false, arbeitText = "", meldung = "Frame nicht lesbar.") }
                return@launch
            }
            // Boxes are rebuilt from the stored track points, so each keeps its track and counts
            // with full score.
            val kaesten = stelle.punkte.map { p ->
                Kasten(id = naechsteId++, rect = p.rect, score = p.score(), spur = p.spur)
            }
            _zustand.update { alt ->
                alt.bild?.recycle()
                alt.copy(
                    arbeitet = false,
                    arbeitText = "",
                    index = index,
                    bild = bild,
                    kaesten = kaesten,
                    auswahl = null,
                    fuellungen = fuellungenFuer(bild, kaesten),
                    meldung = null,
                )
            }
        }
    }

    // Die Zeitleiste führt keinen Einzel-Score; jeder Spurpunkt zählt voll.
    private fun Spurpunkt.score(): Float? = 1f

    // --- Kästen bearbeiten ---------------------------------------------------

    fun auswaehlen(id: Long?) = _zustand.update { it.copy(auswahl = id, meldung = null) }

    fun kastenAendern(id: Long, rect: Rechteck) {
        _zustand.update { zust ->
            val bild = zust.bild ?: return@update zust
            val neu = zust.kaesten.map {
                // The rectangle is clamped to the frame size; an unknown id leaves the boxes
                // unchanged, but the point is still recomputed.
                if (it.id == id) it.copy(rect = rect.begrenzt(bild.width, bild.height)) else it
            }
            mitKaesten(zust, bild, neu)
        }
    }

    fun kastenHinzufuegen(rect: Rechteck) {
        _zustand.update { zust ->
            val bild = zust.bild ?: return@update zust
            // A hand-drawn box starts without a score or track; mitKaesten assigns the track, and
            // the new box becomes the selection.
            val neu = Kasten(naechsteId++, rect.begrenzt(bild.width, bild.height), score = null)
            mitKaesten(zust, bild, zust.kaesten + neu).copy(auswahl = neu.id)
        }
    }

    fun auswahlLoeschen() {
        _zustand.update { zust ->
            val bild = zust.bild ?: return@update zust
            // Without a selection, nothing is deleted.
            val ziel = zust.auswahl ?: return@update zust
            mitKaesten(zust, bild, zust.kaesten.filter { it.id != ziel }).copy(auswahl = null)
        }
    }

    /**
     * This turns the edited box list into the current point's new timeline entry, fills and count.
     * Without a timeline the state is returned unchanged.
     */
    private fun mitKaesten(zust: VideoZustand, bild: Bitmap, neu: List<Kasten>): VideoZustand {
        val aufnahme = zust.aufnahme ?: return zust
        // Handgesetzte Kästen bekommen eine freie Spur zugewiesen.
        var naechsteSpur = aufnahme.zeitleiste.naechsteFreieSpur
        // Tracks are numbered on from the timeline's next free one. For example, with
        // naechsteFreieSpur 5, two new boxes get tracks 5 and 6.
        val zugewiesen = neu.map { k ->
            if (k.spur != null) k else k.copy(spur = naechsteSpur++)
        }
        // Spurpunkte der geänderten Stelle neu rechnen.
        val punkte = zugewiesen.map { k ->
            val viereck = viereckSucher.viereck(bild, k.rect)
            // After the mapping above every box has a track, so the !! holds.
            Spurpunkt(k.spur!!, k.rect, viereck, Retusche.merkmale(bild, Retusche.Bereich(k.rect, viereck)))
        }
        val alleStellen = aufnahme.zeitleiste.stuetzstellen.toMutableList()
        val alte = alleStellen[zust.index]
        // Only the current point is replaced and its time is kept; all other points stay as they
        // were.
        alleStellen[zust.index] = Stuetzstelle(alte.zeitUs, punkte)
        val neuAufnahme = aufnahme.copy(zeitleiste = Zeitleiste(alleStellen))

        val neueFuellungen = fuellungenFuer(bild, zugewiesen)
        // Updating the count keeps anzahlBereiche and naechsteOhneFund in line with the edit.
        val neueFundzahlen = zust.fundzahlen.toMutableList().apply { this[zust.index] = punkte.size }
        return zust.copy(
            aufnahme = neuAufnahme,
            kaesten = zugewiesen,
            fuellungen = neueFuellungen,
            fundzahlen = neueFundzahlen,
            meldung = null,
        )
    }

    /**
     * Boxes for which Retusche.fuellung returns null get no entry in the map.
     */
    private fun fuellungenFuer(bild: Bitmap, kaesten: List<Kasten>): Map<Long, Retusche.Fuellung> =
        kaesten.mapNotNull { k ->
            val viereck = viereckSucher.viereck(bild, k.rect)
            Retusche.fuellung(bild, Retusche.Bereich(k.rect, viereck))?.let { k.id to it }
        }.toMap()

    // --- Export --------------------------------------------------------------

    /** Schreibt das Video in den Medienpool. */
    fun exportieren() {
        val z = _zustand.value
        val aufnahme = z.aufnahme ?: return
        val quelle = z.quelle ?: return
        // anzahlBereiche sums the counts over all points, so export starts only if at least one
        // point has a box.
        if (z.anzahlBereiche == 0) {
            _zustand.update { it.copy(meldung = "Nichts markiert — nichts zu leeren.") }
            return
        }
        // This cancels any running frame fetch and clears an old cancel request.
        auftrag?.cancel()
        abbrechen = false
        _zustand.update { it.copy(arbeitet = true, arbeitText = "Video wird geschrieben …", anteil = 0f) }
        auftrag = viewModelScope.launch {
            try {
                val medium = withContext(Dispatchers.IO) {
                    val ziel = File(getApplication<Application>().cacheDir, "ausgabe.mp4")
                    // The fixed cache name is deleted first so that each export starts from an
                    // empty file.
                    ziel.delete()
                    VideoExport(getApplication()).schreiben(
                        quelle = quelle,
                        ziel = ziel,
                        aufnahme = aufnahme,
                        abbruch = { abbrechen },
                        fortschritt = { x -> _zustand.update { it.copy(anteil = x) } },
                        mitStandort = Einstellungen(getApplication()).standortBehalten,
                    )
                    try {
                        VideoStore.ablegen(getApplication(), ziel)
                    } finally {
                        // The cache file is removed whether storing succeeds or fails; the name
                        // returned by ablegen ends up in the message.
                        ziel.delete()
                    }
                }
                _zustand.update {
                    it.copy(
                        arbeitet = false,
                        arbeitText = "",
                        anteil = 0f,
                        meldung = "Gespeichert: Filme/KennzeichenBlur/$medium",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A cancel surfaces as AbbruchException, which is reported without logging; other
                // errors are logged.
                val meldung = if (e is VideoExport.AbbruchException) "Abgebrochen."
                    else {
                        Log.e(TAG, "Videoexport fehlgeschlagen", e)
                        "Speichern fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}"
                    }
                _zustand.update { it.copy(arbeitet = false, arbeitText = "", anteil = 0f, meldung = meldung) }
            }
        }
    }

    /** Verwirft das Video. */
    fun schliessen() {
        auftrag?.cancel()
        // Setting the flag makes a builder or export that is still polling stop as well.
        abbrechen = true
        _zustand.value.bild?.recycle()
        _zustand.value = VideoZustand()
    }

    override fun onCleared() {
        // This also closes the detector. Because it is lazy, it is created here if it was never
        // used.
        auftrag?.cancel()
        runCatching { viereckSucher.close() }
        _zustand.value.bild?.recycle()
    }
}
