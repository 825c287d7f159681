package eu.welbevan.kennzeichenblur

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.welbevan.kennzeichenblur.detect.PlateDetector
import eu.welbevan.kennzeichenblur.detect.PlateQuad
import eu.welbevan.kennzeichenblur.image.Bild
import eu.welbevan.kennzeichenblur.image.Export
import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Kasten
import eu.welbevan.kennzeichenblur.model.Rechteck
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * File-private, so only declarations in this file can use it.
 */
private const val TAG = "KennzeichenBlur"

/**
 * Hält Bild, Erkennungsergebnisse und alle Eingriffe des Anwenders (Verwerfen,
 * Anpassen des automatischen Rahmens, manuell hinzugefügte Bereiche). Detektor
 * und Viereck-Sucher werden erst bei Bedarf angelegt.
 */
class EditorViewModel(anwendung: Application) : AndroidViewModel(anwendung) {

    private val _zustand = MutableStateFlow(EditorZustand())
    val zustand: StateFlow<EditorZustand> = _zustand.asStateFlow()

    /** Bild, aus dem diese Sitzung gekommen ist. Wird beim Speichern an den Export weitergegeben. */
    private var quelle: Uri? = null

    internal val aktuelleQuelle: Uri?
        get() = quelle

    /** Jedes neue Laden zählt hoch. Was eintrifft, zählt nur, wenn es noch das ist. */
    private var ladeMarke = 0L
    private var ladeAuftrag: Job? = null

    private val detektor by lazy { PlateDetector(getApplication()) }
    private val viereckSucher by lazy { PlateQuad(getApplication()) }

    /** Wartet ab, bis die Boxen ruhig sind, und rechnet sie erst dann nach. */
    private val fuellungsBeobachter = viewModelScope.launch {
        // Only box ids and rectangles are watched, so writing the fills back into the state does
        // not trigger another pass. Edits must stay unchanged for 250 ms, and collectLatest
        // cancels a pass that is still running when a newer box list arrives.
        _zustand
            .map { z -> z.kaesten.map { it.id to it.rect } }
            .distinctUntilChanged()
            .debounce(250L)
            .collectLatest { fuellungenNachrechnen(it) }
    }
    private var naechsteId = 1L

    /** Rechnet die Füllungen der übergebenen Boxen neu und legt sie im Zustand ab. */
    private suspend fun fuellungenNachrechnen(kaesten: List<Pair<Long, Rechteck>>) {
        val bild = _zustand.value.bild ?: return
        val neu = withContext(Dispatchers.Default) {
            kaesten.associate { (id, rect) ->
                val viereck = viereckSucher.viereck(bild, rect)
                id to Retusche.fuellung(bild, Retusche.Bereich(rect, viereck))
            }
        }
        // Boxes whose fill comes back null get no entry. The whole map is replaced, so fills of
        // removed boxes disappear too.
        val fuellungen = neu.filterValues { it != null }.mapValues { it.value!! }
        _zustand.update { it.copy(fuellungen = fuellungen) }
    }

    /** Lädt ein Bild und sucht die Kennzeichen. */
    fun bildLaden(uri: Uri) {
        ladeAuftrag?.cancel()
        ladeMarke++
        val marke = ladeMarke

        // Die vorige Aufnahme wird aufgeräumt, sofern es nicht dieselbe ist.
        val alt = quelle
        // The current source is kept if the same uri is loaded again.
        if (alt != null && alt != uri) Aufnahmen.loeschen(getApplication(), alt)
        quelle = uri

        _zustand.value = EditorZustand(
            arbeitet = true, arbeitText = "Bild wird geladen …", schwelle = _zustand.value.schwelle,
        )

        ladeAuftrag = viewModelScope.launch {
            try {
                val bild = withContext(Dispatchers.IO) {
                    Bild.laden(getApplication(), uri, 2048)
                }
                // Eine neuere Auswahl hat dieses Bild überholt. Sein Speicher darf
                // sofort wieder hergegeben werden — er ist noch nirgends ausgelegt.
                if (marke != ladeMarke) {
                    bild.recycle()
                    return@launch
                }
                _zustand.update { it.copy(bild = bild, arbeitText = "Kennzeichen werden gesucht …") }

                val funde = withContext(Dispatchers.Default) { detektor.erkenne(bild) }
                // Detected and manual boxes draw ids from the same counter, so an id names only
                // one box within this ViewModel.
                val kaesten = funde.map { Kasten(naechsteId++, it.rect, it.score) }

                // Die Schwelle bleibt, was der Anwender eingestellt hat — auch über ein
                // neues Bild hinweg.
                if (marke != ladeMarke) return@launch
                _zustand.update { z ->
                    val gemeldet = kaesten.count { (it.score ?: 0f) >= z.schwelle }
                    z.copy(
                        arbeitet = false,
                        arbeitText = "",
                        funde = kaesten,
                        meldung = rueckmeldung(gemeldet),
                    )
                }
            } catch (e: Throwable) {
                // Abbruch ist kein Fehler — er zieht durch, statt als “Fehler: …” im
                // Fuß zu landen.
                if (e is CancellationException) throw e
                Log.e(TAG, "Laden/Erkennen fehlgeschlagen", e)
                // An error from a load that has since been superseded must not overwrite the newer
                // state.
                if (marke != ladeMarke) return@launch
                _zustand.update {
                    it.copy(arbeitet = false, arbeitText = "", meldung = "Fehler: ${e.message ?: e.javaClass.simpleName}")
                }
            }
        }
    }

    private fun rueckmeldung(anzahl: Int) = when (anzahl) {
        0 -> "Kein Kennzeichen gefunden — Bereich von Hand aufziehen."
        1 -> "1 Kennzeichen gefunden. Bitte prüfen."
        else -> "$anzahl Kennzeichen gefunden. Bitte prüfen."
    }

    fun schwelleSetzen(wert: Float) {
        _zustand.update { it.copy(schwelle = wert, meldung = null) }
    }

    fun auswaehlen(id: Long?) {
        _zustand.update { it.copy(auswahl = id, meldung = null) }
    }

    /** Passt die Lage einer Box an. */
    fun kastenAendern(id: Long, rect: Rechteck) {
        _zustand.update { z ->
            val eigene = z.bild ?: return@update z
            // The rectangle is clamped to the image bounds before it is stored.
            val ort = rect.begrenzt(eigene.width, eigene.height)
            // Manuelle Boxen werden direkt geändert, erkannte über die Anpassungen.
            if (z.manuelle.any { it.id == id }) {
                z.copy(manuelle = z.manuelle.map { if (it.id == id) it.copy(rect = ort) else it })
            } else {
                // Detected boxes are never changed in place. Their moved position is kept as an
                // override under the same id.
                z.copy(angepasst = z.angepasst + (id to ort))
            }
        }
    }

    fun kastenHinzufuegen(rect: Rechteck): Long {
        // The id is used up even when no image is loaded. It is then returned without a box behind
        // it.
        val id = naechsteId++
        _zustand.update { z ->
            val eigene = z.bild ?: return@update z
            z.copy(
                manuelle = z.manuelle + Kasten(id, rect.begrenzt(eigene.width, eigene.height), null),
                auswahl = id,
                meldung = null,
            )
        }
        return id
    }

    fun auswahlLoeschen() {
        _zustand.update { z ->
            val id = z.auswahl ?: return@update z
            z.copy(
                verworfen = z.verworfen + id,
                angepasst = z.angepasst - id,
                manuelle = z.manuelle.filterNot { it.id == id },
                fuellungen = z.fuellungen - id,
                auswahl = null,
            )
        }
    }

    fun zuruecksetzen() {
        // The detection results and fills are kept. The watcher recomputes the fills once the box
        // list changes.
        _zustand.update {
            it.copy(
                verworfen = emptySet(),
                angepasst = emptyMap(),
                manuelle = emptyList(),
                auswahl = null,
                meldung = "Erkennung zurückgesetzt.",
            )
        }
    }

    /** Speichert das Ergebnis. */
    fun exportieren() {
        // The boxes are read once when export starts. Edits made while it runs do not change what
        // is saved.
        val z = _zustand.value
        val bild = z.bild ?: return
        // With no boxes, nothing is loaded or saved.
        if (z.kaesten.isEmpty()) {
            _zustand.update { it.copy(meldung = "Kein Bereich markiert — nichts zu leeren.") }
            return
        }

        _zustand.update { it.copy(arbeitet = true, arbeitText = "Wird gespeichert …", meldung = null) }
        viewModelScope.launch {
            try {
                val speicherort = withContext(Dispatchers.IO) {
                    val (vollbild, umrechnung) = vollbildLaden(bild)
                    val bereiche = buildList {
                        for (k in z.kaesten) {
                            // Working-image coordinates are scaled to the full image. For example,
                            // a working image 2048 wide and a full image 4096 wide give a factor
                            // of 2, so a left edge of 100 becomes 200.
                            val rect = Rechteck(
                                k.rect.links * umrechnung, k.rect.oben * umrechnung,
                                k.rect.rechts * umrechnung, k.rect.unten * umrechnung,
                            )
                            val viereck = viereckSucher.viereck(vollbild, rect)
                            // Das Viereck aus dem Arbeitsbild wird zusätzlich retuschiert,
                            // wenn es keins im Vollbild gibt oder es davon abweicht.
                            val schaubild = if (vollbild === bild) null
                                else viereckSucher.viereck(bild, k.rect)?.skaliert(umrechnung)
                            val schaubox = schaubild?.takeIf { viereck == null || it.weichtAbVon(viereck, rect) }
                            add(Retusche.Bereich(rect, viereck))
                            if (schaubox != null) add(Retusche.Bereich(rect, schaubox))
                        }
                    }
                    val retuschiert = Retusche.anwenden(vollbild, bereiche)
                    // Sein Ausschnitt ist schon in `retuschiert`, das bleibt am Leben.
                    if (vollbild !== bild) vollbild.recycle()
                    try {
                        Export.speichern(
                            getApplication(),
                            retuschiert,
                            quelle,
                            Einstellungen(getApplication()).standortBehalten,
                        )
                    } finally {
                        // The result bitmap is freed even when saving throws.
                        retuschiert.recycle()
                    }
                }
                _zustand.update {
                    it.copy(arbeitet = false, arbeitText = "", meldung = "Gespeichert: Bilder/KennzeichenBlur/$speicherort")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Export fehlgeschlagen", e)
                _zustand.update {
                    it.copy(
                        arbeitet = false,
                        arbeitText = "",
                        meldung = "Speichern fehlgeschlagen: ${e.message ?: e.javaClass.simpleName}",
                    )
                }
            }
        }
    }

    /**
     * Lädt das Bild in voller Auflösung und liefert den Faktor mit, der seine
     * Boxen an die neue Größe bringt. Scheitert das Laden, gibt es das bekannte
     * Bild zurück — gespeichert wird dann eben die Arbeitsauflösung.
     */
    private fun vollbildLaden(arbeitsbild: Bitmap): Pair<Bitmap, Float> {
        // Without a source uri there is no full image, so the working image is used at factor 1.
        val quelle = quelle ?: return arbeitsbild to 1f
        return try {
            val voll = Bild.laden(getApplication(), quelle, VOLL_KANTE)
            // The factor comes from the width alone, and the same factor is used for both axes.
            voll to voll.width.toFloat() / arbeitsbild.width
        } catch (e: Throwable) {
            Log.w(TAG, "Volle Auflösung nicht ladbar, exportiere Arbeitsauflösung", e)
            arbeitsbild to 1f
        }
    }

    /** Verwirft Bild und Ergebnis endgültig und setzt die Oberfläche zurück. */
    fun schliessen() {
        // Raising the marker makes any load still in flight drop its result instead of writing
        // into the cleared state.
        ladeAuftrag?.cancel()
        ladeMarke++
        _zustand.value.bild?.recycle()
        _zustand.value = EditorZustand()
        quelle?.let { Aufnahmen.loeschen(getApplication(), it) }
        quelle = null
    }

    override fun onCleared() {
        ladeAuftrag?.cancel()
        fuellungsBeobachter.cancel()
        // A failing close must not stop the remaining cleanup.
        runCatching { detektor.close() }
        runCatching { viereckSucher.close() }
        _zustand.value.bild?.recycle()
    }

    private companion object {
        /** Größte Kante, mit der das Bild für den Export geladen wird. */
        const val VOLL_KANTE = 4096
    }
}
