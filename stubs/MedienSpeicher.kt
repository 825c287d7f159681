/*
 * Stand-in for the system's media store, which Robolectric lacks: a ContentProvider under
 * MediaStore's authority "media". Each inserted row keeps its values and a file in a folder of its
 * own; openFile, update, delete, getType and query serve them back. The start and the tests
 * register it with [anmelden]; the app's own code runs against it unchanged. Not the app's code.
 */
package eu.welbevan.kennzeichenblur.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

class MedienSpeicher : ContentProvider() {

    private class Zeile(val sammlung: Uri, val werte: ContentValues, val datei: File)

    private val zeilen = sortedMapOf<Long, Zeile>()
    private var naechsteId = 1L
    private val ordner by lazy { File(context!!.filesDir, "medien").apply { mkdirs() } }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(zeilen) {
        val id = naechsteId++
        val datei = File(ordner, id.toString()).apply { createNewFile() }
        val werte = ContentValues(values ?: ContentValues()).apply { put(BaseColumns._ID, id) }
        zeilen[id] = Zeile(uri, werte, datei)
        ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        synchronized(zeilen) { zeile(uri)?.werte?.putAll(values ?: ContentValues())?.let { 1 } ?: 0 }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        synchronized(zeilen) { zeile(uri)?.let { zeilen.remove(ContentUris.parseId(uri)); it.datei.delete(); 1 } ?: 0 }

    override fun getType(uri: Uri): String? = synchronized(zeilen) { zeile(uri)?.werte?.getAsString(MediaStore.MediaColumns.MIME_TYPE) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val zeile = synchronized(zeilen) { zeile(uri) } ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(zeile.datei, ParcelFileDescriptor.parseMode(mode))
    }

    /** Eine Zeile (uri mit Id) oder alle Zeilen einer Sammlung, mit den gefragten Spalten. */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor = synchronized(zeilen) {
        val treffer = zeile(uri)?.let { listOf(it) } ?: zeilen.values.filter { it.sammlung == uri }
        val spalten = projection ?: treffer.flatMap { z -> z.werte.keySet() }.distinct().toTypedArray()
        MatrixCursor(spalten).apply { treffer.forEach { z -> addRow(spalten.map { z.werte.get(it) }) } }
    }

    private fun zeile(uri: Uri): Zeile? = uri.lastPathSegment?.toLongOrNull()?.let { zeilen[it] }

    companion object {
        /** Meldet den Stand-in unter der Authority "media" an. */
        fun anmelden(): MedienSpeicher = Robolectric.setupContentProvider(MedienSpeicher::class.java, MediaStore.AUTHORITY)
    }
}
