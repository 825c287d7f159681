package eu.welbevan.kennzeichenblur.image

import android.graphics.Bitmap

object Skalierung {
    // Schrittweises Halbieren per createScaledBitmap(filter=true), solange
    // beide Seiten danach noch mindestens die Zielgröße haben; Zwischenbilder
    // werden freigegeben, das Ausgangsbild nicht.
    fun halbiertBis(bild: Bitmap, zielBreite: Int, zielHoehe: Int): Bitmap {
        var aktuell = bild
        // Stops before a halving would fall below target: 4000x3000 toward 1000x700 ends at
        // 1000x750. Returns the input itself if nothing is halved.
        while (aktuell.width / 2 >= zielBreite && aktuell.height / 2 >= zielHoehe) {
            val halbiert = Bitmap.createScaledBitmap(
                aktuell, aktuell.width / 2, aktuell.height / 2, true,
            )
            if (aktuell !== bild) aktuell.recycle()
            aktuell = halbiert
        }
        return aktuell
    }
}
