/*
 * Robolectric UI tests for exporting a photo. Each test launches MainActivity fresh, picks a
 * picture through the Testfotos helpers and presses "Speichern / Teilen". It then checks the
 * resulting MediaStore row, the exported pixels, the share chooser or the EXIF GPS tags.
 * Testfotos.vorbereiten runs before every test, and bilder() reads the image table after the
 * actions.
 */
package eu.welbevan.kennzeichenblur

import android.content.ContentUris
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.IntentCompat
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import eu.welbevan.kennzeichenblur.Testfotos.SCHILD
import eu.welbevan.kennzeichenblur.Testfotos.ablegen
import eu.welbevan.kennzeichenblur.Testfotos.aufSchirm
import eu.welbevan.kennzeichenblur.Testfotos.bitmap
import eu.welbevan.kennzeichenblur.Testfotos.editor
import eu.welbevan.kennzeichenblur.Testfotos.fertig
import eu.welbevan.kennzeichenblur.Testfotos.foto
import eu.welbevan.kennzeichenblur.Testfotos.jpeg
import eu.welbevan.kennzeichenblur.Testfotos.kontext
import eu.welbevan.kennzeichenblur.Testfotos.waehlen
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6 und 7: Foto speichern und teilen, Standort behalten oder entfernen. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    /**
     * The rule starts no activity itself; ActivityScenario launches them, and the rule only drives
     * Compose.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun vorbereiten() {
        Testfotos.vorbereiten()
    }

    /**
     * Each call gives a separate activity; the callers close it with use.
     */
    private fun starten() = ActivityScenario.launch<MainActivity>(Intent(kontext, MainActivity::class.java)).also { fertig(it) }

    /**
     * Returns the editor's message after saving, and the !! fails the test if no message was set.
     */
    private fun speichern(szene: ActivityScenario<MainActivity>): String {
        rule.onNodeWithText("Speichern / Teilen").performClick()
        fertig(szene)
        return editor(szene).zustand.value.meldung!!
    }

    /** Alle Bilder im Medienspeicher: Id → (Name, Ordner, ausstehend). */
    private fun bilder(): Map<Long, Triple<String?, String?, Int>> {
        // IS_PENDING is 0 once an insert is finished and visible to other apps.
        val spalten = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
        return kontext.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, spalten, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to Triple(c.getString(1), c.getString(2), c.getInt(3)) else null }.toMap()
        }
    }

    /**
     * The newest row is taken to be the one with the largest _ID.
     */
    private fun neuestes(): Uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bilder().keys.max())

    @Test fun speichernUndTeilen() {
        // Larger than the 2048 px working image, so the export has to reload it at full size.
        val schilder = listOf(Rect(900, 1200, 1280, 1290), Rect(2300, 400, 2600, 472))
        // 3000×2000 with two plates, one of them near the right edge, so scaling and placement
        // errors show up at both plates.
        val quelle = jpeg(bitmap(3000, 2000, *schilder.toTypedArray()))
        val vorher = BitmapFactory.decodeByteArray(quelle, 0, quelle.size)
        starten().use { szene ->
            waehlen(rule, szene, ablegen(quelle))
            val meldung = speichern(szene)
            rule.onNodeWithText(meldung).assertIsDisplayed()
            val (name, ordner, ausstehend) = bilder().getValue(ContentUris.parseId(neuestes()))
            assertEquals("Gespeichert: Bilder/KennzeichenBlur/$name", meldung)
            // The name is "kennzeichen-", then 8 digits, a hyphen and 6 digits.
            assertTrue(name!!.matches(Regex("kennzeichen-\\d{8}-\\d{6}\\.jpg")))
            assertEquals("Pictures/KennzeichenBlur", ordner)
            assertEquals(0, ausstehend)

            val ergebnis = kontext.contentResolver.openInputStream(neuestes())!!.use { BitmapFactory.decodeStream(it) }
            assertEquals(3000, ergebnis.width)
            assertEquals(2000, ergebnis.height)
            for (schild in schilder) {
                // The plate, characters included, is one flat light colour now.
                val farbe = ergebnis.getPixel(schild.centerX(), schild.centerY())
                assertTrue(Color.red(farbe) > 200)
                // Samples the plate's interior every 7 px, leaving a margin of width/12 and
                // height/8. For the 380×90 plate this covers x 931 up to 1249 and y 1211 up to
                // 1279.
                for (x in schild.left + schild.width() / 12 until schild.right - schild.width() / 12 step 7)
                    for (y in schild.top + schild.height() / 8 until schild.bottom - schild.height() / 8 step 7)
                        assertTrue("($x, $y)", abs(Color.red(ergebnis.getPixel(x, y)) - Color.red(farbe)) < 12)
                // 10 px around the plate the picture is as it was.
                val rand = Rect(schild).apply { inset(-10, -10) }
                val punkte = (rand.left..rand.right step 7).flatMap { listOf(it to rand.top, it to rand.bottom) } +
                    (rand.top..rand.bottom step 7).flatMap { listOf(rand.left to it, rand.right to it) }
                for ((x, y) in punkte) assertTrue("($x, $y)", abs(Color.red(ergebnis.getPixel(x, y)) - Color.red(vorher.getPixel(x, y))) < 12)
            }

            // The chooser is checked on the Application's shadow because it is started from the
            // application context.
            val auswahl = shadowOf(kontext as android.app.Application).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, auswahl.action)
            assertEquals(kontext.getString(R.string.teilen_label), auswahl.getCharSequenceExtra(Intent.EXTRA_TITLE))
            // The inner ACTION_SEND intent must stream the same row that was just saved.
            val senden = IntentCompat.getParcelableExtra(auswahl, Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(neuestes(), IntentCompat.getParcelableExtra(senden, Intent.EXTRA_STREAM, Uri::class.java))
        }
    }

    /**
     * Selects the detected plate by tapping it and deletes it, so there is nothing left to fill.
     * Saving then only reports that, and the store still holds one image.
     */
    @Test fun nichtsMarkiert() {
        starten().use { szene ->
            waehlen(rule, szene, foto(SCHILD))
            val mitte = aufSchirm(rule, szene, SCHILD.exactCenterX(), SCHILD.exactCenterY())
            rule.onRoot().performTouchInput { click(mitte) }
            fertig(szene)
            rule.onNodeWithText("Bereich löschen").performClick()
            fertig(szene)
            assertEquals("Kein Bereich markiert — nichts zu leeren.", speichern(szene))
            assertEquals(1, bilder().size)
        }
    }

    @Test fun standort() {
        // Written to a cache file first because ExifInterface can only save to a file; the GPS
        // position is 52.52, 13.405.
        val datei = File(kontext.cacheDir, "gps.jpg").apply { writeBytes(jpeg(bitmap(800, 600, SCHILD))) }
        ExifInterface(datei).apply { setLatLong(52.52, 13.405); saveAttributes() }
        val quelle = ablegen(datei.readBytes())

        // Switched on, then off in a new activity: the setting outlives it.
        fun umschaltenUndSpeichern(vorher: String) = starten().use { szene ->
            waehlen(rule, szene, quelle)
            rule.onNodeWithText(vorher).assertIsDisplayed()
            rule.onNode(isToggleable()).performClick()
            fertig(szene)
            speichern(szene)
            kontext.contentResolver.openInputStream(neuestes())!!.use { ExifInterface(it).latLong }
        }
        // The first run starts with the label that the location will be removed and switches it to
        // kept, so the coordinates return within 1e-4. The second run shows the kept label and
        // switches it back, so latLong is null.
        val (breite, laenge) = umschaltenUndSpeichern("Standort wird entfernt")!!.toList()
        assertEquals(52.52, breite, 1e-4)
        assertEquals(13.405, laenge, 1e-4)
        assertNull(umschaltenUndSpeichern("Standort bleibt im Export"))
    }
}
