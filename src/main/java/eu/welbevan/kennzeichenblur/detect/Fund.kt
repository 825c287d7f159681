package eu.welbevan.kennzeichenblur.detect

import eu.welbevan.kennzeichenblur.model.Rechteck

/** Ein vom Detektor gefundenes Kennzeichen (Koordinaten im Vollbild-Raster). */
data class Fund(val rect: Rechteck, val score: Float)
