/*
 * Robolectric tests for the photo flows: the start screen, picking and failing images, shared and
 * viewed intents, camera capture, editing boxes by touch, zooming, and starting over. Each test
 * launches MainActivity with starten and drives it through Compose semantics. It then asserts on
 * the texts shown and on the editor ViewModel state returned by editor(). Pictures come from
 * Testfotos, with plate rectangles SCHILD and GROSSES_SCHILD.
 */
package eu.welbevan.kennzeichenblur

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import eu.welbevan.kennzeichenblur.Testfotos.GROSSES_SCHILD
import eu.welbevan.kennzeichenblur.Testfotos.SCHILD
import eu.welbevan.kennzeichenblur.Testfotos.ablegen
import eu.welbevan.kennzeichenblur.Testfotos.antworten
import eu.welbevan.kennzeichenblur.Testfotos.aufSchirm
import eu.welbevan.kennzeichenblur.Testfotos.bitmap
import eu.welbevan.kennzeichenblur.Testfotos.editor
import eu.welbevan.kennzeichenblur.Testfotos.fertig
import eu.welbevan.kennzeichenblur.Testfotos.foto
import eu.welbevan.kennzeichenblur.Testfotos.jpeg
import eu.welbevan.kennzeichenblur.Testfotos.kontext
import eu.welbevan.kennzeichenblur.Testfotos.waehlen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Jobs 1 bis 5 und 8: Start, Foto wählen, teilen, aufnehmen, Bereiche bearbeiten, neues Bild. */
@RunWith(RobolectricTestRunner::class)
class FotoTest {
    /**
     * Activities come from ActivityScenario; the rule only finds and drives Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun vorbereiten() {
        Testfotos.vorbereiten()
    }

    /**
     * setClass sets the target on the given intent, keeping its action, data and extras.
     */
    private fun starten(intent: Intent = Intent()): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent.setClass(kontext, MainActivity::class.java)).also { fertig(it) }

    private fun zeigt(text: String) = rule.onNodeWithText(text).assertIsDisplayed()

    @Test fun startbildschirm() {
        starten(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).use {
            zeigt("Kennzeichen leeren")
            zeigt("Foto oder Video wählen").assertIsEnabled()
            zeigt("Foto aufnehmen").assertIsEnabled()
        }
    }

    /**
     * Picks a photo with two plates, then a photo without plates, then bytes that are not an
     * image, each after "Neues Bild".
     */
    @Test fun waehlenFindetUndFuellt() {
        starten().use { szene ->
            waehlen(rule, szene, foto(SCHILD, GROSSES_SCHILD))
            zeigt("2 Kennzeichen gefunden. Bitte prüfen.")
            val z = editor(szene).zustand.value
            for (schild in listOf(SCHILD, GROSSES_SCHILD)) {
                // Boxed to within a tenth of the plate's size.
                val kasten = z.kaesten.single { it.rect.enthaelt(schild.exactCenterX(), schild.exactCenterY()) }
                // The tolerance is a tenth of the plate's size, for example 38 px for a plate 380
                // px wide.
                assertEquals(schild.left.toFloat(), kasten.rect.links, schild.width() / 10f)
                assertEquals(schild.top.toFloat(), kasten.rect.oben, schild.height() / 10f)
                assertEquals(schild.right.toFloat(), kasten.rect.rechts, schild.width() / 10f)
                assertEquals(schild.bottom.toFloat(), kasten.rect.unten, schild.height() / 10f)
                // Pre-filled in the plate's colour, light, not the dark characters or the car around it.
                val farbe = z.fuellungen.getValue(kasten.id).farbe
                assertTrue(Color.red(farbe) > 200 && Color.green(farbe) > 200 && Color.blue(farbe) > 200)
            }

            rule.onNodeWithText("Neues Bild").performClick()
            waehlen(rule, szene, foto())
            zeigt("Kein Kennzeichen gefunden — Bereich von Hand aufziehen.")

            rule.onNodeWithText("Neues Bild").performClick()
            // Undecodable bytes must surface as a "Fehler: " message while picking stays enabled.
            waehlen(rule, szene, ablegen("kein Bild".toByteArray()))
            assertTrue(editor(szene).zustand.value.meldung!!.startsWith("Fehler: "))
            zeigt(editor(szene).zustand.value.meldung!!)
            zeigt("Foto oder Video wählen").assertIsEnabled()
        }
    }

    /**
     * Covers a share at start, a second share while the editor is open, a VIEW intent, a video,
     * and URIs that are not accepted.
     */
    @Test fun teilenUndOeffnen() {
        val uri = foto(SCHILD)
        fun senden(bild: Uri) = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, bild)
        starten(senden(uri)).use { szene ->
            zeigt("1 Kennzeichen gefunden. Bitte prüfen.")
            // A photo shared in while the editor is open keeps the sensitivity the user set.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
            // Delivered as the system does: resolved to this activity, which the scenario goes by.
            val zweites = senden(foto(SCHILD, GROSSES_SCHILD)).setClass(kontext, MainActivity::class.java)
            // onNewIntent is protected on Activity, so it is called through reflection.
            szene.onActivity { ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, zweites)) }
            rule.waitForIdle()
            fertig(szene)
            assertEquals(0.6f, editor(szene).zustand.value.schwelle, 1e-4f)
            // The second photo is handled with the 0.6 sensitivity the user set, and both of its
            // plates are found.
            assertEquals(2, editor(szene).zustand.value.funde.size)
        }
        starten(Intent(Intent.ACTION_VIEW, uri)).use { zeigt("1 Kennzeichen gefunden. Bitte prüfen.") }

        // A video goes to the video view; Robolectric can't decode it, so it ends in its error.
        val video = ablegen(ByteArray(16), "video/mp4")
        starten(Intent(Intent.ACTION_VIEW).setDataAndType(video, "video/mp4")).use { szene ->
            var meldung: String? = null
            // The video error is in VideoViewModel's state, while the photo editor state stays
            // without a message.
            szene.onActivity { meldung = ViewModelProvider(it)[VideoViewModel::class.java].zustand.value.meldung }
            assertTrue(meldung!!.startsWith("Fehler: "))
            assertNull(editor(szene).zustand.value.meldung)
        }

        // Not content://, or one of the app's own authorities: ignored.
        val datei = File(kontext.cacheDir, "x.jpg").apply { writeBytes(jpeg(bitmap(800, 600, SCHILD))) }
        for (fremd in listOf(Uri.fromFile(datei), Aufnahmen.neu(kontext))) {
            starten(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, fremd)).use { szene ->
                zeigt("Kennzeichen leeren")
                assertEquals(EditorZustand(), editor(szene).zustand.value)
            }
        }
    }

    /**
     * Checks that a leftover capture is removed at start and that the camera intent targets the
     * app's fileprovider. It then checks that the written picture is analysed and that "Neues
     * Bild" deletes the capture.
     */
    @Test fun kamera() {
        val liegengeblieben = File(kontext.cacheDir, "aufnahmen/aufnahme-1.jpg").apply { parentFile!!.mkdirs(); writeText("alt") }
        starten().use { szene ->
            assertFalse(liegengeblieben.exists())
            rule.onNodeWithText("Foto aufnehmen").performClick()
            var aufnahme: File? = null
            // The lambda gets the intent the activity launched and writes the camera's JPEG to the
            // path named in EXTRA_OUTPUT.
            antworten(szene, null) { intent ->
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
                val ziel = IntentCompat.getParcelableExtra(intent, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                assertEquals("eu.welbevan.kennzeichenblur.fileprovider", ziel.authority)
                // The camera writes its picture into the given file.
                aufnahme = File(kontext.cacheDir, "aufnahmen/" + ziel.lastPathSegment).apply { writeBytes(jpeg(bitmap(800, 600, SCHILD))) }
            }
            zeigt("1 Kennzeichen gefunden. Bitte prüfen.")

            rule.onNodeWithText("Neues Bild").performClick()
            fertig(szene)
            zeigt("Kennzeichen leeren")
            assertFalse(aufnahme!!.exists())
        }
    }

    /**
     * All coordinates are in picture pixels; aufSchirm turns them into screen positions for the
     * gestures.
     */
    @Test fun bearbeiten() {
        starten().use { szene ->
            waehlen(rule, szene, foto(SCHILD))
            val vm = editor(szene)
            val erkannt = vm.zustand.value.kaesten.single()
            fun ziehen(vonX: Float, vonY: Float, nachX: Float, nachY: Float) {
                val von = aufSchirm(rule, szene, vonX, vonY)
                val nach = aufSchirm(rule, szene, nachX, nachY)
                rule.onRoot().performTouchInput { swipe(von, nach, 300) }
                fertig(szene)
            }
            // Compares the single hand-drawn box's four sides with the expected ones, within 8 px.
            fun naehe(erwartet: List<Float>) = vm.zustand.value.manuelle.single().rect.let { r ->
                listOf(r.links, r.oben, r.rechts, r.unten).zip(erwartet).forEach { (ist, soll) -> assertEquals(soll, ist, 8f) }
            }

            // A tap on free area selects nothing and clears the message.
            val frei = aufSchirm(rule, szene, 50f, 50f)
            rule.onRoot().performTouchInput { click(frei) }
            fertig(szene)
            zeigt("1 erkannt, 0 von Hand · auf freie Fläche ziehen = neuer Bereich")
            // Drag on free area: a new box drawn by hand.
            ziehen(100f, 100f, 300f, 250f)
            naehe(listOf(100f, 100f, 300f, 250f))
            zeigt("1 erkannt, 1 von Hand · auf freie Fläche ziehen = neuer Bereich")
            // Drag on the box: moved.
            ziehen(200f, 175f, 260f, 215f)
            naehe(listOf(160f, 140f, 360f, 290f))
            // Drag on the selected box's corner: resized.
            ziehen(360f, 290f, 400f, 330f)
            naehe(listOf(160f, 140f, 400f, 330f))

            // Tap selects the found box; "Bereich löschen" removes it.
            val mitte = aufSchirm(rule, szene, 360f, 415f)
            rule.onRoot().performTouchInput { click(mitte) }
            fertig(szene)
            assertEquals(erkannt.id, vm.zustand.value.auswahl)
            rule.onNodeWithText("Bereich löschen").performClick()
            fertig(szene)
            zeigt("0 erkannt, 1 von Hand · auf freie Fläche ziehen = neuer Bereich")

            rule.onNodeWithText("Zurücksetzen").performClick()
            fertig(szene)
            zeigt("Erkennung zurückgesetzt.")
            // Resetting brings back exactly the original detection, with the same id.
            assertEquals(listOf(erkannt), vm.zustand.value.kaesten)

            // A sensitivity above the find's score hides it.
            rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.9f) }
            fertig(szene)
            zeigt("0 erkannt, 0 von Hand · auf freie Fläche ziehen = neuer Bereich")

            // Two fingers zoom in; "ganz zeigen" brings the whole picture back.
            val bildmitte = aufSchirm(rule, szene, 400f, 300f)
            // Each finger moves from 10 px to 60 px from the centre, so the finger distance grows
            // from 20 to 120 px, a 6× zoom.
            val (nah, weit) = Offset(10f, 0f) to Offset(60f, 0f)
            rule.onRoot().performTouchInput { pinch(bildmitte - nah, bildmitte - weit, bildmitte + nah, bildmitte + weit) }
            fertig(szene)
            rule.onNode(hasText("6× · ganz zeigen")).performClick()
            fertig(szene)
            // After "ganz zeigen" no label containing it is left.
            rule.onAllNodes(hasText("ganz zeigen", substring = true)).assertCountEquals(0)
        }
    }
}
