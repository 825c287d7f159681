/*
 * Holds keyframes of detected plates, each point tagged with a track id that stays the same across
 * frames, and turns them into the regions to blur at any playback time. zuordnen assigns track ids
 * frame by frame by matching new rectangles to the previous frame's points. beiZeit finds the two
 * keyframes around a time and blends rectangle, quad and colour per track. Keyframes must be
 * sorted by ascending zeitUs, because beiZeit takes the first one at or after the requested time.
 */
package eu.welbevan.kennzeichenblur.video

import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Punkt
import eu.welbevan.kennzeichenblur.model.Rechteck
import eu.welbevan.kennzeichenblur.model.Viereck
import kotlin.math.hypot

const val STANDARD_WEISS: Int = 0xFFE4E4E4.toInt()

/**
 * Zeitleiste für das stabile Verfolgen über die Zeit. Jede Stützstelle hält die gefundenen
 * Kennzeichen mit ihrer Erkennungszeit, jedes Kennzeichen zusätzlich eine stabile [Spurpunkt.spur]
 * (über Frames hinweg gleich). Zwischen zwei Stützstellen werden Größe und Position innerhalb
 * derselben Spur linear interpoliert.
 */
class Zeitleiste(
    val stuetzstellen: List<Stuetzstelle>,
) {

    // Counts distinct track ids across all keyframes, not per frame.
    val anzahlSpuren: Int =
        stuetzstellen.flatMap { it.punkte }.map { it.spur }.distinct().size

    /** Nächste freie stabile Spur-ID. */
    val naechsteFreieSpur: Int =
        (stuetzstellen.flatMap { it.punkte }.maxOfOrNull { it.spur } ?: -1) + 1

    /** Markierte Bereiche für die angezeigte Frame-Zeit (interpoliert). */
    fun beiZeit(zeitUs: Long): List<VideoBereich> {
        if (stuetzstellen.isEmpty()) return emptyList()
        // Times before the first or after the last keyframe return that keyframe unblended, which
        // clamps playback to the covered range.
        val idx = stuetzstellen.indexOfFirst { it.zeitUs >= zeitUs }
        if (idx < 0) return alsBereiche(stuetzstellen.last())
        if (idx == 0) return alsBereiche(stuetzstellen.first())
        val a = stuetzstellen[idx - 1]
        val b = stuetzstellen[idx]

        val nachSpurA = a.punkte.groupBy { it.spur }
        val nachSpurB = b.punkte.groupBy { it.spur }
        // Union of the track ids on both sides, sorted, so the output is ordered by track id.
        val spuren = (nachSpurA.keys + nachSpurB.keys).sorted()
        val out = ArrayList<VideoBereich>()
        for (spur in spuren) {
            val pa = nachSpurA[spur].orEmpty()
            val pb = nachSpurB[spur].orEmpty()

            // Mehrere Punkte in einer Spur: nicht interpolieren, sondern alle einzeln übernehmen.
            if (pa.size > 1 || pb.size > 1) {
                // Both sides are emitted unchanged, so such a track can yield more regions than
                // either keyframe holds.
                pa.forEach { out.add(alsVideoBereich(it)) }
                pb.forEach { out.add(alsVideoBereich(it)) }
                continue
            }

            val pap = pa.firstOrNull()
            val pbp = pb.firstOrNull()
            val bereich = when {
                pap != null && pbp != null -> {
                    // Example: a at 1000, b at 3000, time 1500 gives t = 500 / 2000 = 0.25. Equal
                    // keyframe times give t = 0 instead of a division by zero.
                    val t = ((b.zeitUs - a.zeitUs).toFloat()).let { dauer -> if (dauer <= 0f) 0f else ((zeitUs - a.zeitUs) / dauer).coerceIn(0f, 1f) }
                    // The EU field counts only if both points have it; the colour is blended per
                    // channel.
                    VideoBereich(
                        spur,
                        Retusche.Bereich(
                            mische(pap.rect, pbp.rect, t),
                            mische(pap.viereck, pbp.viereck, t),
                        ),
                        pap.merkmale.euFeld && pbp.merkmale.euFeld,
                        mischeFarbe(pap.merkmale.farbe, pbp.merkmale.farbe, t),
                    )
                }
                // A track present on only one side stays fixed over the whole interval and neither
                // moves nor fades.
                pap != null -> alsVideoBereich(pap)
                pbp != null -> alsVideoBereich(pbp)
                else -> null
            }
            if (bereich != null) out.add(bereich)
        }
        return out
    }

    private fun alsBereiche(s: Stuetzstelle): List<VideoBereich> = s.punkte.map { alsVideoBereich(it) }

    // Copies a point unchanged; this is used wherever no blending applies.
    private fun alsVideoBereich(p: Spurpunkt): VideoBereich =
        VideoBereich(
            p.spur,
            Retusche.Bereich(p.rect, p.viereck),
            p.merkmale.euFeld,
            p.merkmale.farbe,
        )

    companion object {
        /**
         * Ordnet die neuen Flächen eines Frames den Spuren der vorherigen Punkte zu. Jeder vorherige
         * Punkt wird höchstens einmal vergeben; passt keiner (Güte > 0), bekommt die Fläche eine neue
         * Spur aus [naechsteSpur].
         */
        fun zuordnen(
            vorherige: List<Spurpunkt>,
            neue: List<Triple<Rechteck, Viereck?, Retusche.Merkmale>>,
            naechsteSpur: () -> Int,
        ): List<Spurpunkt> {
            // Matched points are removed from this copy, so no two new areas share a track.
            // Matching is greedy in the order of neue, so an earlier area can take a point that a
            // later one fits better.
            val noch = vorherige.toMutableList()
            return neue.map { (rect, viereck, merkmale) ->
                val bester = noch.map { it to guete(it.rect, rect) }
                    .filter { it.second > 0f }
                    .maxByOrNull { it.second }
                    ?.first
                if (bester != null) {
                    noch.remove(bester)
                    Spurpunkt(spur = bester.spur, rect = rect, viereck = viereck, merkmale = merkmale)
                } else {
                    // Called once for each area that matched nothing.
                    Spurpunkt(spur = naechsteSpur(), rect = rect, viereck = viereck, merkmale = merkmale)
                }
            }
        }

        /**
         * Passen zwei Flächen zum selben Kennzeichen? Zuerst zählt die Überlappung; ist sie zu gering,
         * entscheidet der Abstand der Mittelpunkte, bezogen auf die größere Breite, sofern beide
         * Breiten ähnlich sind. 0 bedeutet: passt nicht.
         */
        private fun guete(a: Rechteck, b: Rechteck): Float {
            val ueberlappung = iou(a, b)
            // Overlap scores lie in (1.15, 2] and distance scores in (0, 1.5], so a strong overlap
            // usually wins over mere nearness. Example: centres 30 apart with widths 100 and 80
            // give naehe 0.3, a width ratio of 0.8 and a score of 1.2.
            if (ueberlappung > 0.15f) return 1f + ueberlappung
            val za = Punkt((a.links + a.rechts) / 2f, (a.oben + a.unten) / 2f)
            val zb = Punkt((b.links + b.rechts) / 2f, (b.oben + b.unten) / 2f)
            val abstand = hypot((za.x - zb.x).toDouble(), (za.y - zb.y).toDouble()).toFloat()
            val breite = maxOf(a.breite, b.breite)
            // Degenerate rectangles score 0 instead of dividing by zero.
            if (breite <= 0f) return 0f
            val naehe = abstand / breite
            val breitenVerhaeltnis = minOf(a.breite, b.breite) / maxOf(a.breite, b.breite)
            return if (naehe < 1.5f && breitenVerhaeltnis > 0.5f) 1.5f - naehe else 0f
        }

        private fun iou(a: Rechteck, b: Rechteck): Float {
            val links = maxOf(a.links, b.links)
            val oben = maxOf(a.oben, b.oben)
            val rechts = minOf(a.rechts, b.rechts)
            val unten = minOf(a.unten, b.unten)
            // Disjoint rectangles give negative spans, which clamp to zero overlap.
            val schnitt = maxOf(0f, rechts - links) * maxOf(0f, unten - oben)
            // The union is computed by inclusion–exclusion; a zero union returns 0 rather than
            // dividing.
            val vereint = a.breite * a.hoehe + b.breite * b.hoehe - schnitt
            return if (vereint <= 0f) 0f else schnitt / vereint
        }
    }

    private fun mischeFarbe(a: Int, b: Int, t: Float): Int {
        fun kanal(shift: Int): Int {
            val ka = (a shr shift) and 0xFF
            val kb = (b shr shift) and 0xFF
            // Example: ka 100, kb 200, t 0.25 gives 125.
            return (ka + (kb - ka) * t).toInt().coerceIn(0, 255)
        }
        // The alpha of the result is always 0xFF, whatever the inputs' alpha.
        return (0xFF shl 24) or (kanal(16) shl 16) or (kanal(8) shl 8) or kanal(0)
    }

    // ----- Geometrie -----

    private fun mische(a: Rechteck, b: Rechteck, t: Float) = Rechteck(
        links = a.links + (b.links - a.links) * t,
        oben = a.oben + (b.oben - a.oben) * t,
        rechts = a.rechts + (b.rechts - a.rechts) * t,
        unten = a.unten + (b.unten - a.unten) * t,
    )

    private fun mische(a: Viereck?, b: Viereck?, t: Float): Viereck? = when {
        a != null && b != null -> Viereck(
            linksOben = mische(a.linksOben, b.linksOben, t),
            rechtsOben = mische(a.rechtsOben, b.rechtsOben, t),
            rechtsUnten = mische(a.rechtsUnten, b.rechtsUnten, t),
            linksUnten = mische(a.linksUnten, b.linksUnten, t),
        )
        // If only one side has a quad, the one from the nearer keyframe is preferred, falling back
        // to the other. The result is null only if both are null.
        t < 0.5f -> a ?: b
        else -> b ?: a
    }

    // t = 0 returns a's coordinates and t = 1 returns b's.
    private fun mische(a: Punkt, b: Punkt, t: Float) = Punkt(
        x = a.x + (b.x - a.x) * t,
        y = a.y + (b.y - a.y) * t,
    )
}
