package eu.welbevan.kennzeichenblur.model

/** Eine der vier Ecken einer anpassbaren Erkennungsbox. */
enum class Ecke { LINKS_OBEN, RECHTS_OBEN, LINKS_UNTEN, RECHTS_UNTEN }
