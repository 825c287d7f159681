/*
 * Tests the parts the video jobs are built on without decoding any video: track matching and
 * interpolation in Zeitleiste, the counters of VideoZustand, OrtsfilterMuxer wrapping another
 * muxer, and VideoStore.ablegen. Small rectangles, their corner quads and Spurpunkt values with a
 * grey colour and an EU flag come from the helpers r, q and punkt. Before each test, vorbereiten
 * resets Robolectric's carried-over statics and registers the media provider. The last test
 * queries that provider directly.
 */
package eu.welbevan.kennzeichenblur

import android.provider.MediaStore
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.container.MdtaMetadataEntry
import androidx.media3.container.Mp4LocationData
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Muxer
import com.google.common.collect.ImmutableList
import eu.welbevan.kennzeichenblur.Testfotos.kontext
import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Punkt
import eu.welbevan.kennzeichenblur.model.Rechteck
import eu.welbevan.kennzeichenblur.model.Viereck
import eu.welbevan.kennzeichenblur.video.Aufnahme
import eu.welbevan.kennzeichenblur.video.OrtsfilterMuxer
import eu.welbevan.kennzeichenblur.video.Spurpunkt
import eu.welbevan.kennzeichenblur.video.Stuetzstelle
import eu.welbevan.kennzeichenblur.video.VideoBereich
import eu.welbevan.kennzeichenblur.video.VideoStore
import eu.welbevan.kennzeichenblur.video.Zeitleiste
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Was die Videojobs tragen und hier läuft: Zeitleiste, Zustand, Ortsfilter, Ablage. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {

    @Before fun vorbereiten() {
        Testfotos.vorbereiten()
    }

    private fun r(l: Int, o: Int, re: Int, u: Int) = Rechteck(l.toFloat(), o.toFloat(), re.toFloat(), u.toFloat())
    private fun q(r: Rechteck) = Viereck(Punkt(r.links, r.oben), Punkt(r.rechts, r.oben), Punkt(r.rechts, r.unten), Punkt(r.links, r.unten))
    /**
     * grau is repeated into R, G and B under full alpha, so grau=50 gives 0xFF323232.
     */
    private fun punkt(spur: Int, rect: Rechteck, grau: Int = 0, eu: Boolean = false) =
        Spurpunkt(spur, rect, q(rect), Retusche.Merkmale(eu, 0xFF shl 24 or (grau * 0x010101)))

    /**
     * The results are track ids in input order. [310..410] overlaps track 1 and takes it.
     * [305..405] overlaps track 1 as well but gets a new id, since track 0 is too far. [130..230]
     * has no overlap, yet lies beside track 0 at the same width of 100 and continues it. The 30 px
     * wide box gets a new id.
     */
    @Test fun zuordnen() {
        val vorherige = listOf(punkt(0, r(0, 0, 100, 40)), punkt(1, r(300, 0, 400, 40)))
        val neue = listOf(
            r(310, 0, 410, 40),    // overlaps track 1
            r(305, 0, 405, 40),    // track 1 is taken, track 0 is too far: new
            r(130, 0, 230, 40),    // no overlap, but near track 0 and as wide
            r(60, 100, 90, 110),   // near, but much narrower: new
        ).map { Triple(it, null, Retusche.Merkmale(false, 0)) }
        // naechste++ hands out 5 and then 6, so new tracks are numbered in the order they appear.
        var naechste = 5
        assertEquals(listOf(1, 5, 0, 6), Zeitleiste.zuordnen(vorherige, neue) { naechste++ }.map { it.spur })
    }

    @Test fun beiZeit() {
        val nur1 = punkt(1, r(500, 0, 600, 40))
        val zeitleiste = Zeitleiste(listOf(
            Stuetzstelle(1000, listOf(punkt(0, r(0, 0, 100, 40), 0, eu = true))),
            Stuetzstelle(3000, listOf(punkt(0, r(100, 0, 200, 40), 200, eu = true), nur1)),
            Stuetzstelle(4000, listOf(punkt(2, r(0, 0, 10, 10)), punkt(2, r(50, 0, 60, 10)))),
        ))
        // The highest track id in use is 2, so the next free one is 3.
        assertEquals(3, zeitleiste.naechsteFreieSpur)

        // 1500 lies a quarter of the way from 1000 to 3000. Track 0 moves 25 px, and its grey goes
        // from 0 toward 200 by a quarter, giving 50 (0x32), with the EU flag kept. Track 1 exists
        // only at 3000 and is given unchanged.
        val mitte = zeitleiste.beiZeit(1500)
        val spur0 = r(25, 0, 125, 40)
        assertEquals(listOf(VideoBereich(0, Retusche.Bereich(spur0, q(spur0)), true, 0xFF323232.toInt()), VideoBereich(1, Retusche.Bereich(nur1.rect, nur1.viereck), false, nur1.merkmale.farbe)), mitte)
        // Before the first and after the last support point, the end points hold.
        assertEquals(listOf(r(0, 0, 100, 40)), zeitleiste.beiZeit(0).map { it.bereich.rect })
        // After the last support point, that point's regions are given as they stand, both boxes
        // of track 2 included.
        assertEquals(listOf(r(0, 0, 10, 10), r(50, 0, 60, 10)), zeitleiste.beiZeit(9000).map { it.bereich.rect })
        // Several points of one track are all drawn, not interpolated.
        assertEquals(listOf(0, 1, 2, 2), zeitleiste.beiZeit(3500).map { it.spur })
    }

    /**
     * Bereiche sum the counts (2+0+3=5), and ohneFund counts the zero entries. zeitUs is the time
     * of the support point at index. Both an index past the end and a state without an Aufnahme
     * yield 0.
     */
    @Test fun zustand() {
        val stellen = listOf(Stuetzstelle(0, emptyList()), Stuetzstelle(200_000, emptyList()), Stuetzstelle(400_000, emptyList()))
        val z = VideoZustand(aufnahme = Aufnahme(640, 360, 0, 500_000, 200_000, Zeitleiste(stellen)), fundzahlen = listOf(2, 0, 3), index = 1)
        assertEquals(5, z.anzahlBereiche)
        assertEquals(1, z.ohneFund)
        assertEquals(3, z.anzahlStellen)
        assertEquals(200_000L, z.zeitUs)
        assertEquals(0L, z.copy(index = 3).zeitUs)
        assertEquals(0L, VideoZustand().zeitUs)
    }

    /**
     * The base muxer records every call it receives. The factory must pass the base's mime list
     * through as the same instance, along with its timestamp flag.
     */
    @Test fun ortsfilter() {
        val erhalten = mutableListOf<Any>()
        val basis = object : Muxer {
            override fun addTrack(format: Format): Int = 7.also { erhalten += format }
            override fun writeSampleData(trackId: Int, data: ByteBuffer, bufferInfo: BufferInfo) { erhalten.add(listOf(trackId, data, bufferInfo)) }
            override fun addMetadataEntry(metadataEntry: Metadata.Entry) { erhalten += metadataEntry }
            override fun close() { erhalten += "zu" }
        }
        val typen = ImmutableList.of(MimeTypes.VIDEO_H264)
        val fabrik = OrtsfilterMuxer.Factory(object : Muxer.Factory {
            override fun create(path: String): Muxer = basis
            override fun getSupportedSampleMimeTypes(trackType: Int) = typen
            override fun supportsWritingNegativeTimestampsInEditList() = true
        })
        assertSame(typen, fabrik.getSupportedSampleMimeTypes(2))
        assertTrue(fabrik.supportsWritingNegativeTimestampsInEditList())

        val format = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build()
        val daten = ByteBuffer.wrap(byteArrayOf(1, 2, 3))
        val info = BufferInfo(33_000, 3, 0)
        val drehung = Mp4OrientationData(90)
        // Through the wrapper, addTrack returns the base's id 7, and use closes the muxer, which
        // shows up as "zu".
        fabrik.create("ziel.mp4").use { muxer ->
            assertEquals(7, muxer.addTrack(format))
            muxer.addMetadataEntry(Mp4LocationData(52.5f, 13.4f))
            muxer.addMetadataEntry(MdtaMetadataEntry("com.apple.quicktime.location.ISO6709", "+52.5+013.4/".toByteArray(), MdtaMetadataEntry.TYPE_INDICATOR_STRING))
            muxer.addMetadataEntry(drehung)
            muxer.writeSampleData(7, daten, info)
        }
        // Both location entries, the MP4 one and the mdta ISO6709 key, are dropped. The track, the
        // orientation entry, the sample and the close reach the base in that order.
        assertEquals(listOf(format, drehung, listOf(7, daten, info), "zu"), erhalten)
    }

    @Test fun videoAblegen() {
        // The content only has to come back byte for byte, so a few bytes suffice.
        val fertig = File(kontext.cacheDir, "ausgabe.mp4").apply { writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)) }
        val name = VideoStore.ablegen(kontext, fertig)
        // The returned name follows kennzeichen-<8 digits>-<6 digits>.mp4 and must match the
        // stored DISPLAY_NAME.
        assertTrue(name.matches(Regex("kennzeichen-\\d{8}-\\d{6}\\.mp4")))
        val spalten = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
        val sammlung = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        kontext.contentResolver.query(sammlung, spalten, null, null, null)!!.use { c ->
            assertTrue(c.moveToNext())
            // The row must sit under Movies/KennzeichenBlur with IS_PENDING back at 0.
            assertEquals(listOf(name, "Movies/KennzeichenBlur", "0"), listOf(c.getString(1), c.getString(2), c.getString(3)))
            val inhalt = kontext.contentResolver.openInputStream(android.content.ContentUris.withAppendedId(sammlung, c.getLong(0)))!!.use { it.readBytes() }
            assertTrue(inhalt.contentEquals(fertig.readBytes()))
        }
        // A copy that fails leaves no half-written entry behind.
        assertThrows(Exception::class.java) { VideoStore.ablegen(kontext, File(kontext.cacheDir, "fehlt.mp4")) }
        // Querying the whole collection still finds only the row from the first call.
        assertEquals(1, kontext.contentResolver.query(sammlung, spalten, null, null, null)!!.use { it.count })
    }
}
