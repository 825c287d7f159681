/*
 * Copies a finished video file into a MediaStore collection under a relative path ending in
 * KennzeichenBlur, with a file name built from a timestamp. The public variant targets the
 * external video collection as MP4 in the Movies directory and returns only the name. The internal
 * one takes collection, MIME type, extension and directory, and also returns the new entry's Uri.
 * The entry is created pending, filled from the file, then released.
 */
package eu.welbevan.kennzeichenblur.video

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Übernahme des fertigen Videos in die Galerie (MediaStore, Movies/KennzeichenBlur/). */
object VideoStore {

    /** Kopiert [fertig] in die Galerie; Rückgabe ist der Anzeigename. */
    fun ablegen(context: Context, fertig: File): String =
        ablegen(context, fertig, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", "mp4", Environment.DIRECTORY_MOVIES).first

    /** Kopiert [fertig] in die [sammlung] unter [verzeichnis]/[ORDNER]; Rückgabe sind Anzeigename und Eintrag. */
    internal fun ablegen(
        context: Context, fertig: File, sammlung: Uri, typ: String, endung: String, verzeichnis: String,
    ): Pair<String, Uri> {
        // The fixed locale keeps the stamp the same whatever the device settings are, and the
        // stamp is precise only to the second.
        val stempel = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.GERMANY).format(Date())
        val name = "kennzeichen-$stempel.$endung"
        val werte = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, typ)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                verzeichnis + "/" + ORDNER,
            )
            // Pending keeps the entry hidden from other apps while its bytes are still being
            // written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val ziel = resolver.insert(sammlung, werte)
            ?: error("MediaStore hat keinen Eintrag angelegt")
        try {
            resolver.openOutputStream(ziel)?.use { ausgang ->
                fertig.inputStream().use { eingang -> eingang.copyTo(ausgang) }
            } ?: error("Kein Schreibzugriff auf den MediaStore-Eintrag")
        } catch (e: Throwable) {
            // A failed copy removes the unfinished entry and then rethrows the original error, and
            // a failing delete is swallowed so it cannot replace that error.
            runCatching { resolver.delete(ziel, null, null) }
            throw e
        }
        val freigabe = ContentValues().apply {
            put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        // Clearing the pending flag publishes the entry only after the copy has succeeded.
        resolver.update(ziel, freigabe, null, null)
        return name to ziel
    }

    const val ORDNER = "KennzeichenBlur"
}
