package eu.welbevan.kennzeichenblur.image

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import eu.welbevan.kennzeichenblur.R
import eu.welbevan.kennzeichenblur.video.VideoStore
import java.io.File

/** Legt das retuschierte Foto in der Galerie ab (MediaStore, Pictures/KennzeichenBlur/) und bietet es zum Teilen an. */
object Export {

    /** Speichert [bild] als JPEG; Rückgabe ist der Anzeigename. */
    fun speichern(context: Context, bild: Bitmap, quelle: Uri?, standortBehalten: Boolean): String {
        // The JPEG goes through a cache file first, since ExifInterface only writes to files.
        val datei = File(context.cacheDir, "export.jpg")
        try {
            datei.outputStream().use { bild.compress(Bitmap.CompressFormat.JPEG, QUALITAET, it) }
            // A freshly compressed JPEG has no EXIF at all, so without the setting no location is
            // written.
            if (standortBehalten && quelle != null) standortUebernehmen(context, quelle, datei)
            val (name, ziel) = VideoStore.ablegen(
                context, datei, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", "jpg", Environment.DIRECTORY_PICTURES,
            )
            teilen(context, ziel)
            return name
        } finally {
            datei.delete()
        }
    }

    private fun standortUebernehmen(context: Context, quelle: Uri, datei: File) {
        val alt = context.contentResolver.openInputStream(quelle)?.use { ExifInterface(it) } ?: return
        val neu = ExifInterface(datei)
        for (tag in GPS_TAGS) alt.getAttribute(tag)?.let { neu.setAttribute(tag, it) }
        neu.saveAttributes()
    }

    private fun teilen(context: Context, uri: Uri) {
        val senden = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val auswahl = Intent.createChooser(senden, context.getString(R.string.teilen_label))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.applicationContext.startActivity(auswahl)
    }

    private const val QUALITAET = 95

    private val GPS_TAGS = listOf(
        ExifInterface.TAG_GPS_VERSION_ID,
        ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD, ExifInterface.TAG_GPS_MAP_DATUM,
        ExifInterface.TAG_GPS_SPEED_REF, ExifInterface.TAG_GPS_SPEED,
        ExifInterface.TAG_GPS_IMG_DIRECTION_REF, ExifInterface.TAG_GPS_IMG_DIRECTION,
        ExifInterface.TAG_GPS_DOP,
    )
}
