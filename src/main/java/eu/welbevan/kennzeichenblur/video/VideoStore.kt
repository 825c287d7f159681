package eu.welbevan.kennzeichenblur.video

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Übernahme des fertigen Videos in die Galerie (MediaStore, Movies/KennzeichenBlur/). */
object VideoStore {

    /** Kopiert [fertig] in die Galerie; Rückgabe ist der Anzeigename. */
    fun ablegen(context: Context, fertig: File): String {
        // The name has second resolution, so two saves in the same second get the same display
        // name.
        val stempel = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.GERMANY).format(Date())
        val name = "kennzeichen-$stempel.mp4"
        val werte = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(
                MediaStore.Video.Media.RELATIVE_PATH,
                Environment.DIRECTORY_MOVIES + "/" + ORDNER,
            )
            // The entry stays pending, and so hidden from the gallery, until the copy has
            // finished.
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val aufloesung = context.contentResolver
        val ziel = aufloesung.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, werte)
            ?: error("MediaStore hat keinen Eintrag angelegt")
        try {
            aufloesung.openOutputStream(ziel)?.use { ausgang ->
                fertig.inputStream().use { eingang -> eingang.copyTo(ausgang) }
            } ?: error("Kein Schreibzugriff auf den MediaStore-Eintrag")
        } catch (e: Throwable) {
            // A partly written entry is removed. runCatching keeps the original exception as the
            // one rethrown.
            runCatching { aufloesung.delete(ziel, null, null) }
            throw e
        }
        val freigabe = ContentValues().apply {
            put(MediaStore.Video.Media.IS_PENDING, 0)
        }
        // Clearing IS_PENDING makes the finished video visible.
        aufloesung.update(ziel, freigabe, null, null)
        return name
    }

    const val ORDNER = "KennzeichenBlur"
}
