/*
 * Re-encodes a source video into a target file with Media3 Transformer, drawing filled polygons
 * from the recording's timeline over each frame and, unless location is requested, routing the
 * output through a muxer that filters location data. The calling thread builds nothing itself: it
 * posts Transformer creation and start to a dedicated HandlerThread, then blocks in a polling loop
 * until a listener callback releases the latch. That loop is also where cancellation is checked
 * and progress is forwarded. The overlay object is shared between both sides and only read
 * afterwards for the frame count in the log.
 */
package eu.welbevan.kennzeichenblur.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultMuxer
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import com.google.common.collect.ImmutableList

import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Punkt

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Rendert das Quellvideo mit Overlay neu in die Zieldatei; die Quelle bleibt unverändert.
 * Grundlage ist Media3 Transformer (Audio bleibt erhalten) mit einem eigenen BitmapOverlay, das pro Frame
 * die aktiven Retusche-Flächen füllt. Ohne mitStandort werden Ortsangaben über den OrtsfilterMuxer entfernt.
 */
class VideoExport(private val context: Context) {

    /** Bewusst abgebrochen (nicht ein Verarbeitungsfehler). */
    class AbbruchException : RuntimeException("Export abgebrochen")

    /**
     * Blocks the caller until the export finishes, fails or is cancelled; a failure is rethrown as
     * the ExportException, a cancellation as AbbruchException after the partial target file is
     * deleted.
     */
    @Suppress("deprecation")
    fun schreiben(
        quelle: Uri,
        ziel: File,
        aufnahme: Aufnahme,
        abbruch: () -> Boolean = { false },
        fortschritt: (Float) -> Unit = {},
        mitStandort: Boolean = false   // mit true entfällt der Ortsfilter
    ) {
        val effect = ZeitleistenOverlay(aufnahme)
        val fertig = CountDownLatch(1)
        var fehler: Throwable? = null

        // The Transformer is bound to this thread's looper, so every call to it (start, cancel,
        // getProgress) is posted through the handler rather than made from the waiting thread.
        val thread = HandlerThread("kennzeichenblur-export").apply { start() }
        val handler = Handler(thread.looper)
        // Stays null until the posted block has run; the polling loop skips cancellation and
        // progress until then.
        val ref = AtomicReference<Transformer?>(null)
        val pct = AtomicInteger(0)

        try {
            handler.post {
                val basisMuxer = DefaultMuxer.Factory()
                val transformer = Transformer.Builder(context)
                    .setLooper(thread.looper)
                    // Standard = ortsbefreit; mit Standort-Option läuft der Ortsfilter bewusst weg
                    .setMuxerFactory(if (mitStandort) basisMuxer else OrtsfilterMuxer.Factory(basisMuxer))
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            fertig.countDown()
                        }
                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException
                        ) {
                            // Written on the export thread and read after the latch returns, which
                            // is what makes the value visible to the waiting thread.
                            fehler = exportException
                            fertig.countDown()
                        }
                    })
                    .build()

                val item = EditedMediaItem.Builder(MediaItem.fromUri(quelle))
                    .setRemoveAudio(false)
                    .setEffects(
                        Effects(
                            emptyList(),
                            listOf<Effect>(OverlayEffect(ImmutableList.of<TextureOverlay>(effect)))
                        )
                    )
                    .build()

                ref.set(transformer)
                transformer.start(item, ziel.absolutePath)
            }

            // Warten, bis fertig, und dabei regelmäßig Abbruch prüfen;
            // der Fortschritt wird auf dem Export-Thread abgefragt.
            val progress = ProgressHolder()
            // Wakes every POLL_MS milliseconds while the latch is still closed.
            while (!fertig.await(POLL_MS, TimeUnit.MILLISECONDS)) {
                val transformer = ref.get() ?: continue
                if (abbruch()) {
                    handler.post { try { transformer.cancel() } catch (_: Throwable) { } }
                    // Gives the cancelled export up to five seconds to settle before the partial
                    // file is removed; the loop does not wait beyond that.
                    fertig.await(5, TimeUnit.SECONDS)
                    ziel.delete()
                    throw AbbruchException()
                }
                // The progress query runs asynchronously on the export thread, so the value
                // reported below is the one fetched during an earlier poll, e.g. a stored 37
                // becomes 0.37.
                handler.post {
                    if (transformer.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        pct.set(progress.progress)
                    }
                }
                fortschritt(pct.get() / 100f)
            }
            fehler?.let { throw it }
            // Reached only without error and without cancellation, so callers always see a final
            // 1.0 on success.
            fortschritt(1f)
        } finally {
            // Runs on success, error and cancellation alike, so the export thread never outlives
            // this call.
            thread.quitSafely()
        }
        Log.i(TAG, "Export fertig: ${ziel.length() / 1024} KB, ${effect.gemalt} Frames gefüllt")
    }

    /**
     * Zeichnet zu jedem Video-Zeitpunkt die laut Zeitleiste aktiven Flächen;
     * alles andere bleibt transparent.
     */
    private class ZeitleistenOverlay(private val aufnahme: Aufnahme) : BitmapOverlay() {

        /** Zwei Bitmaps, abwechselnd verwendet. */
        private val bitmaps = List(2) {
            Bitmap.createBitmap(aufnahme.breite, aufnahme.hoehe, Bitmap.Config.ARGB_8888)
        }
        private var wechsel = 0
        private val stift = Paint().apply { style = Paint.Style.FILL; isAntiAlias = false }
        var gemalt = 0
            private set

        override fun getBitmap(presentationTimeUs: Long): Bitmap {
            val bitmap = bitmaps[wechsel]
            wechsel = (wechsel + 1) % bitmaps.size
            // Clears to fully transparent, so areas from the previous use of this buffer do not
            // persist and unfilled pixels leave the frame unchanged.
            bitmap.eraseColor(0)
            val canvas = Canvas(bitmap)

            val aktiv = aufnahme.zeitleiste.beiZeit(presentationTimeUs)
            for (b in aktiv) {
                val poly = Retusche.polygon(b.bereich, b.euFeld, aufnahme.breite, aufnahme.hoehe)
                stift.color = b.farbe  // die in der Zeitleiste festgehaltene Farbe
                canvas.drawPath(pfad(poly), stift)
            }
            // Counts frames with at least one filled area, not all frames; it is used only for the
            // log line.
            if (aktiv.isNotEmpty()) gemalt++
            return bitmap
        }

        /**
         * Expects at least one point, since the first one is read unconditionally; close() joins
         * the last point back to the first.
         */
        private fun pfad(poly: List<Punkt>): Path = Path().apply {
            moveTo(poly[0].x, poly[0].y)
            for (i in 1 until poly.size) lineTo(poly[i].x, poly[i].y)
            close()
        }

        private companion object { const val STANDARD_GRAU = STANDARD_WEISS }
    }

    private companion object { const val TAG = "VideoExport"; const val POLL_MS = 200L }
}
