package eu.welbevan.kennzeichenblur

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.kennzeichenblur.stubs.MedienSpeicher
import eu.welbevan.kennzeichenblur.stubs.Start
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Testfotos: graue Straße, rote Karosserie in der unteren Mitte, helle Schilder mit vier dunklen Zeichen. */
object Testfotos {
    val kontext: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Registers the media store stand-in. Robolectric keeps static fields across the tests of a
     * class, so the Application that AndroidViewModelFactory and FileProvider hold from an earlier
     * test is dropped.
     */
    fun vorbereiten() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        MedienSpeicher.anmelden()
    }

    fun bitmap(breite: Int = 800, hoehe: Int = 600, vararg schilder: Rect): Bitmap =
        Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(70, 74, 78))
            val leinwand = Canvas(this)
            val stift = Paint().apply { color = Color.rgb(150, 30, 30) }
            leinwand.drawRect(breite * 0.25f, hoehe * 0.5f, breite * 0.75f, hoehe * 0.95f, stift)
            for (s in schilder) {
                stift.color = Color.rgb(235, 235, 230)
                leinwand.drawRect(s, stift)
                stift.color = Color.rgb(20, 20, 20)
                val zeichenBreite = s.width() * 0.075f
                for (i in 0 until 4) {
                    val links = s.left + s.width() * (0.15f + 0.2f * i)
                    leinwand.drawRect(links, s.top + s.height() * 0.08f, links + zeichenBreite, s.bottom - s.height() * 0.08f, stift)
                }
            }
        }

    fun jpeg(bild: Bitmap): ByteArray = ByteArrayOutputStream().also { bild.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()

    /** Legt Bytes in den Medienspeicher-Stand-in, wie die Galerie es hätte. */
    fun ablegen(daten: ByteArray, typ: String = "image/jpeg"): Uri {
        val sammlung = if (typ.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = kontext.contentResolver.insert(sammlung, ContentValues().apply { put(MediaStore.MediaColumns.MIME_TYPE, typ) })!!
        kontext.contentResolver.openOutputStream(uri)!!.use { it.write(daten) }
        return uri
    }

    /** Ein Schild 120×30 bei (300, 400) in 800×600, auf der Karosserie. */
    val SCHILD = Rect(300, 400, 420, 430)

    /** Ein größeres, 160×40 bei (100, 100), auf der Straße. */
    val GROSSES_SCHILD = Rect(100, 100, 260, 140)

    fun foto(vararg schilder: Rect): Uri = ablegen(jpeg(bitmap(800, 600, *schilder)))

    fun editor(szene: ActivityScenario<MainActivity>): EditorViewModel {
        var vm: EditorViewModel? = null
        szene.onActivity { vm = ViewModelProvider(it)[EditorViewModel::class.java] }
        return vm!!
    }

    fun fertig(szene: ActivityScenario<MainActivity>) = szene.onActivity { Start.fertig(it) }

    /** Tippt „Foto oder Video wählen" und beantwortet den Auswahldialog mit [uri]. */
    fun waehlen(rule: ComposeTestRule, szene: ActivityScenario<MainActivity>, uri: Uri) {
        rule.onNodeWithText("Foto oder Video wählen").performClick()
        antworten(szene, Intent().setData(uri))
    }

    /** Beantwortet die zuletzt gestartete Activity (Auswahl oder Kamera); [vorher] sieht ihren Intent. */
    fun antworten(szene: ActivityScenario<MainActivity>, daten: Intent?, vorher: (Intent) -> Unit = {}) {
        szene.onActivity { a ->
            val schatten = shadowOf(a)
            val gestartet = schatten.nextStartedActivityForResult.intent
            vorher(gestartet)
            schatten.receiveResult(gestartet, Activity.RESULT_OK, daten)
        }
        fertig(szene)
    }

    /** Bildpunkt → Punkt auf dem Bildschirm (BildEditor füllt die Fläche über der Werkzeugleiste). */
    fun aufSchirm(rule: ComposeTestRule, szene: ActivityScenario<MainActivity>, x: Float, y: Float): Offset {
        val z = editor(szene).zustand.value
        val bild = z.bild!!
        var dichte = 1f
        szene.onActivity { dichte = it.resources.displayMetrics.density }
        val breite = rule.onRoot().fetchSemanticsNode().size.width.toFloat()
        // The toolbar starts 12dp above its first line, the message or the counts line.
        val hoehe = rule.onNode(hasText(z.meldung ?: "erkannt,", substring = true))
            .fetchSemanticsNode().boundsInRoot.top - 12 * dichte
        val f = minOf(breite / bild.width, hoehe / bild.height)
        return Offset((breite - bild.width * f) / 2f + x * f, (hoehe - bild.height * f) / 2f + y * f)
    }
}
