package eu.welbevan.kennzeichenblur.video

/**
 * Eine Stützstelle der Zeitleiste: Zeitpunkt und die dort gültigen Spurpunkte.
 */
data class Stuetzstelle(val zeitUs: Long, val punkte: List<Spurpunkt>)
