/*
 * The app's start in its host here, Robolectric (not a test): `mvn -B test -Dtest=Start [-Dmedium=FILE]`.
 * Starts MainActivity as the launcher does; with -Dmedium it first puts FILE into the media store
 * stand-in and hands it in as ACTION_SEND, as another app would share it. It waits until the app's
 * work is done, prints the texts on screen and writes target/start.png. Not the app's code.
 */
package eu.welbevan.kennzeichenblur.stubs

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.welbevan.kennzeichenblur.EditorViewModel
import eu.welbevan.kennzeichenblur.MainActivity
import eu.welbevan.kennzeichenblur.VideoViewModel
import java.io.File
import java.net.URLConnection
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun starten() {
        MedienSpeicher.anmelden()
        val kontext = ApplicationProvider.getApplicationContext<Context>()
        val intent = System.getProperty("medium")?.takeIf { it.isNotBlank() }?.let { pfad ->
            val datei = File(pfad)
            val typ = URLConnection.guessContentTypeFromName(datei.name) ?: "image/jpeg"
            val sammlung = if (typ.startsWith("video/")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val uri = kontext.contentResolver.insert(sammlung, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, datei.name)
                put(MediaStore.MediaColumns.MIME_TYPE, typ)
            })!!
            kontext.contentResolver.openOutputStream(uri)!!.use { aus -> datei.inputStream().use { it.copyTo(aus) } }
            Intent(Intent.ACTION_SEND).setType(typ).putExtra(Intent.EXTRA_STREAM, uri)
        } ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        ActivityScenario.launch<MainActivity>(intent.setClass(kontext, MainActivity::class.java)).use { szene ->
            szene.onActivity { fertig(it) }
            texte(rule).forEach { println("Bildschirm: $it") }
            szene.onActivity { activity ->
                val fenster = activity.window.decorView
                val bild = Bitmap.createBitmap(fenster.width, fenster.height, Bitmap.Config.ARGB_8888)
                fenster.draw(Canvas(bild))
                File("target/start.png").outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Bildschirmfoto: target/start.png")
        }
    }

    companion object {
        /** Lässt die Hauptschleife laufen, bis beide ViewModels fertig und die Füllungen berechnet sind. */
        fun fertig(activity: ComponentActivity) {
            val modelle = ViewModelProvider(activity)
            val bild = modelle[EditorViewModel::class.java]
            val video = modelle[VideoViewModel::class.java]
            fun ruhig() = bild.zustand.value.let { z -> !z.arbeitet && z.kaesten.all { it.id in z.fuellungen } } &&
                !video.zustand.value.arbeitet
            val ende = System.currentTimeMillis() + 60_000
            while (System.currentTimeMillis() < ende) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                if (ruhig()) {
                    // The fills are debounced: one more round lets a pending pass through.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
                    if (ruhig()) return
                }
                Thread.sleep(20)
            }
            error("Die App ist nicht fertig geworden")
        }

        /** Alle Texte, die gerade zu sehen sind. */
        fun texte(rule: ComposeTestRule): List<String> =
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    }
}
