/*
 * Tests, under Robolectric, the geometry and image rules the photo jobs rely on, driving the real
 * classes with synthetic pictures from Testfotos. Android Rect, Rechteck and corner quads are
 * converted into one another by the helpers rechteck and viereck, and nahe compares quad corners
 * within a tolerance. Pictures reach Bild.laden as content URIs that ablegen writes into the media
 * provider. That provider is registered in vorbereiten, so it must run before any test that calls
 * ablegen.
 */
package eu.welbevan.kennzeichenblur

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import androidx.exifinterface.media.ExifInterface
import eu.welbevan.kennzeichenblur.Testfotos.ablegen
import eu.welbevan.kennzeichenblur.Testfotos.bitmap
import eu.welbevan.kennzeichenblur.Testfotos.jpeg
import eu.welbevan.kennzeichenblur.Testfotos.kontext
import eu.welbevan.kennzeichenblur.detect.PlateDetector
import eu.welbevan.kennzeichenblur.detect.PlateQuad
import eu.welbevan.kennzeichenblur.image.Bild
import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Kasten
import eu.welbevan.kennzeichenblur.model.Punkt
import eu.welbevan.kennzeichenblur.model.Rechteck
import eu.welbevan.kennzeichenblur.model.Viereck
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Regeln, auf denen die Fotojobs ruhen. */
@RunWith(RobolectricTestRunner::class)
class RegelnTest {

    /**
     * Robolectric keeps statics across a class's tests, so the cached Application objects are
     * dropped and the media provider is registered afresh before every test.
     */
    @Before fun vorbereiten() {
        Testfotos.vorbereiten()
    }

    private fun rechteck(r: Rect) = Rechteck(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat())

    /**
     * Corners run top left, top right, bottom right, bottom left, and nahe relies on that order.
     */
    private fun viereck(r: Rechteck) = Viereck(
        Punkt(r.links, r.oben), Punkt(r.rechts, r.oben), Punkt(r.rechts, r.unten), Punkt(r.links, r.unten),
    )

    /**
     * zip pairs corners by position, so ist must list its points in the order viereck produces.
     */
    private fun nahe(soll: Rechteck, ist: List<Punkt>, toleranz: Float) =
        viereck(soll).ecken.zip(ist).forEach { (s, i) ->
            assertEquals(s.x, i.x, toleranz)
            assertEquals(s.y, i.y, toleranz)
        }

    /**
     * In a 100×100 picture, (50,120,−20,10) is sorted to −20..50 × 10..120 and then clamped to
     * 0..50 × 10..100. The empty box at (99,99) grows to 8 px and is pushed back inside, ending at
     * 92..100.
     */
    @Test fun rechteckBegrenzt() {
        // Swapped corners, partly outside: normalised and clamped into the picture.
        assertEquals(Rechteck(0f, 10f, 50f, 100f), Rechteck(50f, 120f, -20f, 10f).begrenzt(100, 100))
        // At the edge it keeps its minimum size inside.
        assertEquals(Rechteck(92f, 92f, 100f, 100f), Rechteck(99f, 99f, 99f, 99f).begrenzt(100, 100))
    }

    /**
     * The box is 100×40, area 4000. A quad shifted 90 px has its centre at x=140, outside the box.
     * The 20×20 quad has area 400. For weichtAbVon, a 10 px shift still counts as the same, while
     * a 30 px shift (over a quarter of 100) deviates. So does a 60×24 quad, area 1440, about 2.8
     * times smaller.
     */
    @Test fun viereckPasstUndWeichtAb() {
        val box = Rechteck(0f, 0f, 100f, 40f)
        val gleich = viereck(box)
        assertTrue(gleich.passtZu(box))
        assertFalse(viereck(Rechteck(90f, 0f, 190f, 40f)).passtZu(box))   // centre outside the box
        assertFalse(viereck(Rechteck(40f, 10f, 60f, 30f)).passtZu(box))   // a tenth of its area
        assertFalse(gleich.weichtAbVon(viereck(Rechteck(10f, 0f, 110f, 40f)), box))
        assertTrue(gleich.weichtAbVon(viereck(Rechteck(30f, 0f, 130f, 40f)), box))   // moved over a quarter
        assertTrue(gleich.weichtAbVon(viereck(Rechteck(20f, 8f, 80f, 32f)), box))    // area 2.8 times smaller
    }

    /**
     * 1600×0.4 = 640 and 900×0.4 = 360, which leaves (640−360)/2 = 140 px above the picture in the
     * model input. The detections must come back in source pixels, within a tenth of the plate
     * width (24 px).
     */
    @Test fun detektorRechnetZurueckUndBehaeltDenBesten() {
        // 1600×900 goes into the model at 0.4 with a 140 px band above; each plate sets off several
        // overlapping candidates, of which one remains.
        val schilder = listOf(Rect(100, 150, 340, 210), Rect(600, 490, 840, 550))
        val funde = PlateDetector(kontext).use { it.erkenne(bitmap(1600, 900, *schilder.toTypedArray())) }
        assertEquals(2, funde.size)
        for (s in schilder) {
            // single fails if no detection or more than one contains the plate's centre, so this
            // also checks that overlapping candidates were merged.
            val fund = funde.single { it.rect.enthaelt(s.exactCenterX(), s.exactCenterY()) }
            nahe(rechteck(s), viereck(fund.rect).ecken, s.width() / 10f)
        }
    }

    @Test fun viereckZumSchild() {
        val schild = Rect(300, 400, 420, 430)
        PlateQuad(kontext).use { quad ->
            val viereck = quad.viereck(bitmap(800, 600, schild), Rechteck(296f, 398f, 424f, 432f))
            // The box passed in is the plate plus 2–4 px margins. A null result fails at !!, and
            // the corners must lie within 8 px of the drawn plate.
            nahe(rechteck(schild), viereck!!.ecken, 8f)
            // A decoded (immutable) frame that the box's margins cover whole stays the caller's.
            val rahmen = bitmap(200, 120, Rect(40, 40, 160, 80)).copy(Bitmap.Config.ARGB_8888, false)
            quad.viereck(rahmen, Rechteck(40f, 40f, 160f, 80f))
            assertFalse(rahmen.isRecycled)
        }
    }

    /**
     * The plate spans x 20..179 and y 20..59. x<36 is blue. Dark strokes fill x 36..39, 60..69,
     * 90..99, 120..129 and 150..159 between y 26 and 53, because 30..35 are already blue.
     */
    @Test fun retuscheMerkmaleUndFlaeche() {
        // A yellow plate with a blue EU field on the left and dark characters.
        val bild = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK)
            for (x in 20 until 180) for (y in 20 until 60) {
                setPixel(x, y, when {
                    x < 36 -> Color.rgb(0, 50, 200)
                    (x / 10) % 3 == 0 && y in 26 until 54 -> Color.BLACK
                    else -> Color.rgb(250, 200, 0)
                })
            }
        }
        val rect = Rechteck(20f, 20f, 180f, 60f)
        // With a quad, the blue field is found and the yellow is taken as the plate colour. With a
        // null quad, euFeld comes out false.
        val mitViereck = Retusche.merkmale(bild, Retusche.Bereich(rect, viereck(rect)))
        assertTrue(mitViereck.euFeld)
        assertEquals(Color.rgb(250, 200, 0), mitViereck.farbe)
        assertFalse(Retusche.merkmale(bild, Retusche.Bereich(rect, null)).euFeld)

        // anwenden returns a new bitmap. The stroke at (90,40) turns yellow, the blue field and
        // the black surroundings keep their pixels, and bild itself stays unchanged.
        val ergebnis = Retusche.anwenden(bild, listOf(Retusche.Bereich(rect, viereck(rect))))
        assertEquals(Color.rgb(250, 200, 0), ergebnis.getPixel(90, 40))   // a character, now filled
        assertEquals(Color.rgb(0, 50, 200), ergebnis.getPixel(25, 40))    // the EU field stays free
        assertEquals(Color.BLACK, ergebnis.getPixel(10, 40))
        assertEquals(Color.BLACK, bild.getPixel(90, 40))                  // the source is untouched
    }

    /**
     * Box 3 is discarded and box 4, at 0.1, falls below the default threshold. Box 2 stays with
     * its adjusted rect, and the manual box 5 is appended last.
     */
    @Test fun zustandKaesten() {
        val r = Rechteck(0f, 0f, 10f, 10f)
        val angepasst = Rechteck(5f, 5f, 20f, 20f)
        val zustand = EditorZustand(
            funde = listOf(Kasten(1, r, 0.9f), Kasten(2, r, 0.2f), Kasten(3, r, 0.8f), Kasten(4, r, 0.1f)),
            verworfen = setOf(3),
            angepasst = mapOf(2L to angepasst),
            manuelle = listOf(Kasten(5, r, null)),
        )
        assertEquals(listOf(Kasten(1, r, 0.9f), Kasten(2, angepasst, 0.2f), Kasten(5, r, null)), zustand.kaesten)
        assertEquals(2, zustand.anzahlErkannt)
        assertEquals(1, zustand.anzahlManuell)
        // At 0.95 every detected box drops out and only the manual one remains.
        assertEquals(listOf(Kasten(5, r, null)), zustand.copy(schwelle = 0.95f, angepasst = emptyMap()).kaesten)
    }

    /**
     * The longer side is held to the limit, so 1000×500 at 300 becomes 300×150. At 2048 the
     * picture is not enlarged.
     */
    @Test fun bildLaden() {
        val gross = ablegen(jpeg(bitmap(1000, 500)))
        Bild.laden(kontext, gross, 300).let { assertEquals(300 to 150, it.width to it.height) }
        Bild.laden(kontext, gross, 2048).let { assertEquals(1000 to 500, it.width to it.height) }

        // A camera JPEG turned a quarter clockwise by its EXIF tag: red left, blue right.
        val datei = File(kontext.cacheDir, "gedreht.jpg")
        datei.writeBytes(jpeg(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 200) for (y in 0 until 100) setPixel(x, y, if (x < 100) Color.RED else Color.BLUE)
        }))
        ExifInterface(datei).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        // Only the tag is rotated, and the stored pixels stay 200×100 with red on the left. Loaded
        // upright, the picture is 100×200, because a quarter turn clockwise moves the left half to
        // the top.
        val aufrecht = Bild.laden(kontext, ablegen(datei.readBytes()), 2048)
        assertEquals(100 to 200, aufrecht.width to aufrecht.height)
        assertTrue(Color.red(aufrecht.getPixel(50, 40)) > 200)
        assertTrue(Color.blue(aufrecht.getPixel(50, 160)) > 200)

        // Bytes that are not a picture throw IllegalArgumentException rather than returning a
        // bitmap.
        assertThrows(IllegalArgumentException::class.java) { Bild.laden(kontext, ablegen("kein Bild".toByteArray()), 2048) }
    }
}
