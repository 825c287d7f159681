package eu.welbevan.kennzeichenblur

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Kameraaufnahmen landen im App-Cache und werden wieder gelöscht.
 */
object Aufnahmen {

    private const val ORDNER = "aufnahmen"

    private fun ordner(context: Context) = File(context.cacheDir, ORDNER)

    private fun authority(context: Context) = "${context.packageName}.fileprovider"

    /** Liefert die FileProvider-URI für eine neue Aufnahme-Datei (für die Kamera). */
    fun neu(context: Context): Uri {
        ordner(context).mkdirs()
        val datei = File(ordner(context), "aufnahme-${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(context, authority(context), datei)
    }

    /** Löscht eine Aufnahme wieder. Nur eigene Dateien. */
    fun loeschen(context: Context, uri: Uri) {
        // Only URIs from this app's own FileProvider authority are handled; any other URI is
        // silently ignored.
        if (uri.authority != authority(context)) return
        val name = uri.lastPathSegment ?: return
        // Keeps only the last name component, so the delete always targets a file directly inside
        // the cache folder.
        File(ordner(context), File(name).name).delete()
    }

    /** Entfernt alle Aufnahmen. */
    fun aufraeumen(context: Context) {
        // listFiles returns null when the folder does not exist yet, in which case nothing
        // happens.
        ordner(context).listFiles()?.forEach { it.delete() }
    }
}
