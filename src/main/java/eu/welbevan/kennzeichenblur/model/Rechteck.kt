package eu.welbevan.kennzeichenblur.model

/** Reines Kotlin, kein Android — Größen und Koordinaten. */
data class Rechteck(val links: Float, val oben: Float, val rechts: Float, val unten: Float) {
    val breite get() = rechts - links
    val hoehe get() = unten - oben

    /** Links oben immer kleiner als rechts unten — egal wie die Ecken entstanden sind. */
    fun normalisiert() = Rechteck(minOf(links, rechts), minOf(oben, unten), maxOf(links, rechts), maxOf(oben, unten))

    fun verschoben(dx: Float, dy: Float) = Rechteck(links + dx, oben + dy, rechts + dx, unten + dy)

    /**
     * Edges count as inside; an unnormalized rectangle contains no point.
     */
    fun enthaelt(x: Float, y: Float) = x in links..rechts && y in oben..unten

    /** Hält die Box im Bild und mindestens [minKante] groß. */
    fun begrenzt(bildBreite: Int, bildHoehe: Int, minKante: Float = 8f): Rechteck {
        // Normalize first so swapped corners do not yield inverted clamping ranges.
        val n = normalisiert()
        // Left is capped at width minus minKante so right still fits: width 100, links 97 gives 92
        // to 100. coerceIn throws if the image is smaller than minKante.
        val l = n.links.coerceIn(0f, bildBreite - minKante)
        val o = n.oben.coerceIn(0f, bildHoehe - minKante)
        val r = n.rechts.coerceIn(l + minKante, bildBreite.toFloat())
        val u = n.unten.coerceIn(o + minKante, bildHoehe.toFloat())
        return Rechteck(l, o, r, u)
    }

    /** Setzt eine Ecke auf [x]/[y]. */
    fun mitEcke(ecke: Ecke, x: Float, y: Float): Rechteck = when (ecke) {
        Ecke.LINKS_OBEN -> copy(links = x, oben = y)
        Ecke.RECHTS_OBEN -> copy(rechts = x, oben = y)
        Ecke.LINKS_UNTEN -> copy(links = x, unten = y)
        Ecke.RECHTS_UNTEN -> copy(rechts = x, unten = y)
    }

    /** Koordinaten einer Ecke. */
    fun eckePunkt(ecke: Ecke): Pair<Float, Float> = when (ecke) {
        Ecke.LINKS_OBEN -> links to oben
        Ecke.RECHTS_OBEN -> rechts to oben
        Ecke.LINKS_UNTEN -> links to unten
        Ecke.RECHTS_UNTEN -> rechts to unten
    }
}
