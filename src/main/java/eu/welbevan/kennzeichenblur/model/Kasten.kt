package eu.welbevan.kennzeichenblur.model

/** Eine Erkennungsbox: ID, Lage, Konfidenz (null = manuell) und optional die Spur. */
data class Kasten(val id: Long, val rect: Rechteck, val score: Float?, val spur: Int? = null) {
    /**
     * A box without a confidence score counts as drawn by hand.
     */
    val istManuell: Boolean get() = score == null
}
