package eu.welbevan.kennzeichenblur.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.InputStream
import kotlin.math.max

/** Lädt ein Foto aufrecht und höchstens [maxKante] groß. */
object Bild {

    fun laden(context: Context, uri: Uri, maxKante: Int): Bitmap {
        val groesse = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        lesen(context, uri) { BitmapFactory.decodeStream(it, null, groesse) }
        require(groesse.outWidth > 0 && groesse.outHeight > 0) { "Kein lesbares Bild" }

        // Largest power of two that still leaves the longer edge at least maxKante, so the exact
        // scaling below only ever shrinks.
        val kante = max(groesse.outWidth, groesse.outHeight)
        var probe = 1
        while (kante / (probe * 2) >= maxKante) probe *= 2
        val roh = lesen(context, uri) {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = probe })
        } ?: throw IllegalArgumentException("Kein lesbares Bild")

        // The export writes pixels without an orientation tag, so a camera's EXIF orientation is
        // applied here.
        val exif = lesen(context, uri) { ExifInterface(it) }
        val faktor = minOf(1f, maxKante / max(roh.width, roh.height).toFloat())
        val matrix = Matrix().apply {
            setScale(if (exif.isFlipped) -faktor else faktor, faktor)
            postRotate(exif.rotationDegrees.toFloat())
        }
        if (matrix.isIdentity) return roh
        val aufrecht = Bitmap.createBitmap(roh, 0, 0, roh.width, roh.height, matrix, true)
        if (aufrecht !== roh) roh.recycle()
        return aufrecht
    }

    private fun <T> lesen(context: Context, uri: Uri, block: (InputStream) -> T): T =
        (context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("Nicht lesbar: $uri"))
            .use(block)
}
