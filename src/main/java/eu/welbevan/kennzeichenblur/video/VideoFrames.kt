/*
 * Decodes the first video track of a media file and hands sampled frames to a callback as bitmaps.
 * The constructor picks the track, checks its size and works out rotation, display size and
 * duration. durchlaufen then runs a MediaCodec decoder that renders into the surface of a
 * GlFrameLeser, and reads each rendered picture back from that reader. The extractor is shared
 * state: durchlaufen reads it to the end of the track and nothing seeks it back. close releases
 * it, so close belongs after the last run.
 */
package eu.welbevan.kennzeichenblur.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.io.Closeable

/**
 * Spielt die erste Videospur einer Datei per MediaCodec in eine Surface ab und
 * holt die Bilder über [GlFrameLeser] als Bitmap.
 */
class VideoFrames(context: Context, uri: Uri) : Closeable {

    /**
     * One delivered picture together with its presentation time in microseconds.
     */
    data class Frame(val zeitUs: Long, val bild: Bitmap)

    private val extraktor: MediaExtractor = MediaExtractor().apply { setDataSource(context, uri, null) }
    private val spur: Int
    private val format: MediaFormat

    /** Gespeicherte (kodierte) Größe. */
    val breite: Int
    val hoehe: Int

    /** Drehung laut Container-Metadaten (0/90/180/270). */
    val drehung: Int

    /** Anzeigegröße nach Berücksichtigung der Drehung. */
    val anzeigeBreite: Int
    val anzeigeHoehe: Int

    /** Länge in Mikrosekunden (0, falls im Container nicht angegeben). */
    val dauerUs: Long

    /**
     * Scans the tracks in order and takes the first whose MIME type starts with video/, so any
     * later video track is ignored.
     */
    init {
        var gefunden = -1
        for (i in 0 until extraktor.trackCount) {
            if (extraktor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true) {
                gefunden = i
                break
            }
        }
        // The extractor is released here because a failed constructor leaves no object on which
        // close could be called.
        require(gefunden >= 0) { extraktor.release(); "Keine Videospur in der Datei" }
        spur = gefunden
        format = extraktor.getTrackFormat(spur)

        breite = format.getInteger(MediaFormat.KEY_WIDTH)
        hoehe = format.getInteger(MediaFormat.KEY_HEIGHT)
        drehung = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
        // Both edges must lie in 1..4096 and the area must stay within 4096 × 2304 = 9,437,184
        // pixels, so 3840 × 2160 = 8,294,400 passes while 4096 × 4096 fails on area.
        require(breite in 1..MAX_KANTE && hoehe in 1..MAX_KANTE && breite.toLong() * hoehe <= MAX_PIXEL) {
            extraktor.release()
            "Videos über 4K werden nicht unterstützt ($breite × $hoehe)"
        }
        // A quarter turn swaps the edges, so 1920 × 1080 stored with rotation 90 gives a display
        // size of 1080 × 1920.
        val quer = drehung == 90 || drehung == 270
        anzeigeBreite = if (quer) hoehe else breite
        anzeigeHoehe = if (quer) breite else hoehe
        dauerUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L

        // Selecting the track makes readSampleData in durchlaufen return only samples of this
        // track.
        extraktor.selectTrack(spur)
    }

    /**
     * Dekodiert das Video und liefert Bilder an [verbrauch].
     *
     * Bitmap-Erzeugung (inkl. Drehung) passiert on-GPU über [GlFrameLeser];
     * vor jedem Schleifendurchlauf wird [abbruch] gefragt, ob die Verarbeitung
     * noch erwünscht ist.
     *
     * @param abstandUs Zeitabstand zwischen gelieferten Frames; 0 = jedes Bild.
     * @param verbrauch wird je gerendertem Bild aufgerufen.
     */
    fun durchlaufen(
        abstandUs: Long,
        abbruch: () -> Boolean = { false },
        verbrauch: (Frame) -> Unit,
    ) {
        val leser = GlFrameLeser(anzeigeBreite, anzeigeHoehe, breite, hoehe)
        // If the decoder cannot be created, the try block has not been entered yet, so the reader
        // is closed here before the error is rethrown.
        val codec = runCatching { MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!) }
            .onFailure { leser.close() }.getOrThrow()
        try {
            codec.configure(format, leser.ziel, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            var eingabeEnde = false
            var ausgabeEnde = false
            // Presentation time from which the next frame is delivered; starting at 0 lets the
            // first decoded frame through.
            var naechsteAuswahl = 0L
            var gerendert = 0
            var uebersprungen = 0

            // Each pass feeds at most one input sample and drains at most one output buffer,
            // waiting up to TIMEOUT_US for each, and abbruch is asked before every pass.
            while (!ausgabeEnde && !abbruch()) {
                if (!eingabeEnde) {
                    val puffer = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (puffer >= 0) {
                        val eingabe = codec.getInputBuffer(puffer)!!
                        val groesse = extraktor.readSampleData(eingabe, 0)
                        // A negative size means the track is exhausted, and an empty buffer
                        // flagged end-of-stream makes the decoder flush its remaining frames.
                        if (groesse < 0) {
                            codec.queueInputBuffer(puffer, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            eingabeEnde = true
                        } else {
                            codec.queueInputBuffer(puffer, 0, groesse, extraktor.sampleTime, 0)
                            extraktor.advance()
                        }
                    }
                }

                val ausgabe = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    ausgabe == MediaCodec.INFO_TRY_AGAIN_LATER -> {}
                    ausgabe == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {}
                    ausgabe == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {}
                    ausgabe >= 0 -> {
                        // With abstandUs = 500000 and about 30 frames per second, the frame at 0
                        // is delivered and the threshold moves to 500000, so the frames in between
                        // are released unrendered until one reaches it; with 0 every non-empty
                        // frame passes.
                        if (info.size > 0 && info.presentationTimeUs >= naechsteAuswahl) {
                            naechsteAuswahl = info.presentationTimeUs + abstandUs
                            // Rendering to the surface has to come before naechstesBild, which
                            // reads the picture just drawn there.
                            codec.releaseOutputBuffer(ausgabe, true)
                            val bild = leser.naechstesBild()
                            if (bild != null) {
                                gerendert++
                                verbrauch(Frame(info.presentationTimeUs, bild))
                            } else {
                                Log.w(TAG, "Kein Bild bei ${info.presentationTimeUs} us")
                            }
                        } else {
                            codec.releaseOutputBuffer(ausgabe, false)
                            uebersprungen++
                        }
                        // The end flag is checked for delivered and dropped buffers alike, so the
                        // loop stops on the last buffer either way.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) ausgabeEnde = true
                    }
                }
            }
            Log.i(TAG, "Durchlauf: $gerendert Frames geliefert, $uebersprungen verworfen")
        } finally {
            // Each release is wrapped on its own so that a failure in one still lets the others
            // run; the extractor stays open for close.
            runCatching { codec.stop() }
            runCatching { codec.release() }
            runCatching { leser.close() }
        }
    }

    override fun close() {
        runCatching { extraktor.release() }
    }

    private companion object {
        const val TAG = "VideoFrames"

        /** Wartezeit beim Anfordern von Codec-Puffern. */
        const val TIMEOUT_US = 10_000L

        /** Obergrenze der unterstützten Quellgröße (4K). */
        const val MAX_KANTE = 4096
        const val MAX_PIXEL = 4096L * 2304L
    }
}
