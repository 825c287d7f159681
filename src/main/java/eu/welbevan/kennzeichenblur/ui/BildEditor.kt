/*
 * Draws a bitmap with rectangular boxes over it and turns touch input into box selection, moving,
 * corner resizing, drawing new boxes, and pinch zoom with panning. Boxes and fills stay in image
 * pixels. A fit mapping (whole image centred in the available space) is multiplied by the zoom
 * state, and its centre is clamped by klemmen; the resulting Abbildung is used both for drawing
 * and, via zuBild, for mapping touches back to the image. One pointerInput coroutine handles every
 * gesture. It picks the one-finger mode with beginnen only after the touch slop is passed, and
 * sends box edits out through the callbacks.
 */
package eu.welbevan.kennzeichenblur.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import eu.welbevan.kennzeichenblur.image.Retusche
import eu.welbevan.kennzeichenblur.model.Ecke
import eu.welbevan.kennzeichenblur.model.Kasten
import eu.welbevan.kennzeichenblur.model.Rechteck

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Upper limit of the zoom factor relative to the fit scale, applied in zoomen; 12 means the image
 * can be shown at up to twelve times the size at which it just fits.
 */
const val MAX_ZOOM = 12f

/**
 * Outline colour for boxes that are neither selected nor manual.
 */
private val FarbeErkannt = Color(0xFFFF5252)
/**
 * Outline colour for manual boxes and for the preview of a box being drawn.
 */
private val FarbeManuell = Color(0xFF29B6F6)
/**
 * Colour of the selected box's outline and its corner handles; it takes priority over the other
 * two.
 */
private val FarbeAuswahl = Color(0xFFFFD54F)

/**
 * Das große Bild mit darübergelegten Kasten: antippen zum Auswählen,
 * auf einem Kasten ziehen zum Verschieben (und Auswählen), an den Ecken des
 * gewählten Kastens ziehen zum Skalieren, auf freie Fläche ziehen, um einen
 * neuen Kasten aufzuziehen. Mit zwei Fingern wird gezoomt (Grundzoom = ganzes
 * Bild) und verschoben.
 *
 * Alle Koordinaten kommen und gehen in Bildpixeln.
 */
@Composable
fun BildEditor(
    anzeige: ImageBitmap,
    bildBreite: Int,
    bildHoehe: Int,
    kaesten: List<Kasten>,
    fuellungen: Map<Long, Retusche.Fuellung>,
    auswahl: Long?,
    onAuswahl: (Long?) -> Unit,
    onAendern: (id: Long, neu: Rechteck) -> Unit,
    onNeu: (Rechteck) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier) {
        val dichte = LocalDensity.current
        // Surface size in pixels; together with the image size it sets the fit mapping and the
        // clamping of the view centre.
        val breitePx = with(dichte) { maxWidth.toPx() }
        val hoehePx = with(dichte) { maxHeight.toPx() }
        // Half-width of the square hit area around each corner of the selected box, used by
        // getroffeneEcke.
        val anfasserPx = with(dichte) { 22.dp.toPx() }
        // Minimum edge, in view pixels, that a new box needs on release to be kept.
        val mindestkantePx = with(dichte) { 16.dp.toPx() }

        val einpassung = remember(bildBreite, bildHoehe, breitePx, hoehePx) {
            // Uses the smaller ratio so the whole image fits and is centred. Example: a 1000×800
            // surface and a 4000×2000 image give a factor of min(0.25, 0.4) = 0.25, so the image
            // is drawn 1000×500 with versatzX 0 and versatzY (800 − 500) / 2 = 150.
            val faktor = minOf(breitePx / bildBreite, hoehePx / bildHoehe)
            Abbildung(
                skalierung = faktor,
                versatzX = (breitePx - bildBreite * faktor) / 2f,
                versatzY = (hoehePx - bildHoehe * faktor) / 2f,
            )
        }

        // Keyed on the image size, so a new image size starts again with a fresh Ansicht.
        var ansicht by remember(bildBreite, bildHoehe) { mutableStateOf(Ansicht()) }
        // Recomputed on every recomposition from the zoom state, so any change to ansicht or the
        // surface size moves both the drawing and the touch mapping.
        val abbildung = abbildungAus(ansicht, einpassung, breitePx, hoehePx, bildBreite, bildHoehe)

        // Geste liest immer die aktuellen Werte, ohne neu zu starten; nur eine neue Bildgröße
        // startet sie neu, damit sie die neue Ansicht verändert
        val aktuelleKaesten by rememberUpdatedState(kaesten)
        val aktuelleAuswahl by rememberUpdatedState(auswahl)
        val aktuelleAbbildung by rememberUpdatedState(abbildung)
        val aktuelleEinpassung by rememberUpdatedState(einpassung)
        // Surface size is passed into zoomen so the pinch math uses the current size, not the size
        // when the gesture coroutine started.
        val aktuelleMasse by rememberUpdatedState(breitePx to hoehePx)
        val aktuellAuswahl by rememberUpdatedState(onAuswahl)
        val aktuellAendern by rememberUpdatedState(onAendern)
        val aktuellNeu by rememberUpdatedState(onNeu)

        // Holds the current one-finger drag mode; a Neu value here is also what the canvas draws
        // as the preview rectangle.
        var zieh by remember { mutableStateOf<Zieh?>(null) }

        Canvas(
            Modifier
                .fillMaxSize()
                // Ein Finger: Kasten anfassen/verschieben/skalieren/neu aufziehen.
                // Zwei Finger: zoomen und verschieben. Beides in einer Geste.
                .pointerInput(bildBreite, bildHoehe) {
                    // Movement must exceed this distance before a touch counts as a drag rather
                    // than a tap.
                    val slop = viewConfiguration.touchSlop
                    awaitEachGesture {
                        // A down event that another handler has already consumed still starts a
                        // gesture here.
                        val erst = awaitFirstDown(requireUnconsumed = false)
                        val startAnsicht = erst.position
                        // Clears any mode left over from an earlier gesture before this one is
                        // classified.
                        zieh = null
                        var gezogen = false
                        var mehrteilig = false

                        // Runs until every pointer is up. gezogen records that the slop was
                        // passed; mehrteilig records that a second finger joined at some point.
                        while (true) {
                            val ereignis = awaitPointerEvent()
                            val gedrueckt = ereignis.changes.filter { it.pressed }
                            when {
                                // Releasing after a pinch does nothing further, so lifting the
                                // last finger after zooming neither selects a box nor commits one.
                                gedrueckt.isEmpty() -> {
                                    if (!mehrteilig) {
                                        if (gezogen) {
                                            val neu = zieh as? Zieh.Neu
                                            if (neu != null) {
                                                val r = Rechteck(
                                                    neu.ab.x, neu.ab.y,
                                                    neu.bis.x, neu.bis.y,
                                                ).normalisiert()
                                                // The size check is made in view pixels, so the
                                                // smallest allowed box depends on zoom. With
                                                // skalierung 0.25 and a 32 px minimum, a new box
                                                // needs more than 128 image pixels on each side; at
                                                // higher zoom, smaller boxes pass.
                                                if (r.breite * aktuelleAbbildung.skalierung > mindestkantePx &&
                                                    r.hoehe * aktuelleAbbildung.skalierung > mindestkantePx
                                                ) aktuellNeu(r)
                                            }
                                        } else {
                                            // Tippen: nur die oberste Markierung unter dem Finger
                                            val bild = aktuelleAbbildung.zuBild(startAnsicht)
                                            // Takes the last matching box, which is the one drawn
                                            // last and therefore on top.
                                            val treffer = aktuelleKaesten.lastOrNull {
                                                it.rect.enthaelt(bild.x, bild.y)
                                            }
                                            aktuellAuswahl(treffer?.id)
                                        }
                                    }
                                    zieh = null
                                    break
                                }

                                // From the moment a second finger lands, the gesture is a pinch. A
                                // pending new box is dropped, but moves or resizes already sent
                                // through onAendern stay as they are.
                                gedrueckt.size >= 2 -> {
                                    if (!mehrteilig) {
                                        mehrteilig = true
                                        zieh = null
                                    }
                                    ansicht = zoomen(
                                        ansicht = ansicht,
                                        einpassung = aktuelleEinpassung,
                                        zoomAenderung = ereignis.calculateZoom(),
                                        verschiebung = ereignis.calculatePan(),
                                        zentrum = ereignis.calculateCentroid(),
                                        flaecheBreite = aktuelleMasse.first,
                                        flaecheHoehe = aktuelleMasse.second,
                                        bildBreite = bildBreite,
                                        bildHoehe = bildHoehe,
                                    )
                                    // Consumes every change so no other handler acts on the pinch.
                                    ereignis.changes.forEach { it.consume() }
                                }

                                // Once a pinch has started, single remaining fingers neither drag
                                // nor tap until all of them are lifted.
                                mehrteilig -> Unit // Nachzügler einer Geste ignorieren

                                else -> {
                                    val aktuellerPunkt = gedrueckt.first().position
                                    // The mode is decided from the first touch position, not the
                                    // current one, so the handle or box under the finger at
                                    // touch-down decides what the drag does.
                                    if (!gezogen &&
                                        (aktuellerPunkt - startAnsicht).getDistance() > slop
                                    ) {
                                        // Erst hier feststellen, was gemeint war:
                                        // an einer Ecke ziehen, über dem Kasten ziehen
                                        // oder Fläche = neuen Kasten aufziehen
                                        zieh = beginnen(
                                            startAnsicht, aktuelleAbbildung,
                                            aktuelleKaesten, aktuelleAuswahl,
                                            anfasserPx, aktuellAuswahl,
                                        )
                                        gezogen = true
                                    }
                                    if (gezogen) {
                                        val bild = aktuelleAbbildung.zuBild(aktuellerPunkt)
                                        // Each update is computed from the box as it was when the
                                        // drag began (z.start) and the finger's image position. A
                                        // move shifts that box by the total distance from z.ab, so
                                        // small steps do not add up rounding errors.
                                        when (val z = zieh) {
                                            is Zieh.Verschieben -> aktuellAendern(
                                                z.id,
                                                z.start.verschoben(
                                                    bild.x - z.ab.x,
                                                    bild.y - z.ab.y,
                                                ),
                                            )
                                            is Zieh.Skalieren -> aktuellAendern(
                                                z.id,
                                                z.start.mitEcke(
                                                    z.ecke, bild.x, bild.y,
                                                ).normalisiert(),
                                            )
                                            is Zieh.Neu -> {
                                                // A new box only updates local state while dragging;
                                                // the parent is not told until release.
                                                zieh = z.copy(bis = bild)
                                            }
                                            null -> Unit
                                        }
                                        // Changes are consumed only after the slop is passed, so
                                        // taps and small jitters stay unconsumed.
                                        gedrueckt.forEach { it.consume() }
                                    }
                                }
                            }
                        }
                    }
                },
        ) {
            // The target size comes from bildBreite and bildHoehe times the scale, not from the
            // bitmap's own size, so the bitmap is stretched into the image-pixel frame whatever
            // its resolution. Filtering switches to None once the scale exceeds 1.5 times the fit
            // scale, i.e. at zoom above 1.5.
            drawImage(
                image = anzeige,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(anzeige.width, anzeige.height),
                dstOffset = IntOffset(abbildung.versatzX.roundToInt(), abbildung.versatzY.roundToInt()),
                dstSize = IntSize(
                    (bildBreite * abbildung.skalierung).roundToInt(),
                    (bildHoehe * abbildung.skalierung).roundToInt(),
                ),
                filterQuality = if (abbildung.skalierung > einpassung.skalierung * 1.5f) {
                    FilterQuality.None // beim Reinzoomen echte Pixel statt Weichzeichnung
                } else {
                    FilterQuality.Medium
                },
            )

            // Füllungen als Voransicht malen
            kaesten.forEach { kasten ->
                val fuellung = fuellungen[kasten.id] ?: return@forEach
                // Boxes without an entry in fuellungen are skipped. Each polygon vertex is mapped
                // from image to view pixels, and the path is closed back to the first vertex.
                val pfad = Path()
                fuellung.polygon.forEachIndexed { i, p ->
                    val o = abbildung.zuAnsicht(p.x, p.y)
                    if (i == 0) pfad.moveTo(o.x, o.y) else pfad.lineTo(o.x, o.y)
                }
                pfad.close()
                drawPath(pfad, Color(fuellung.farbe))
            }

            // Outlines are drawn after all fills so they stay visible. List order is also the
            // stacking order the hit tests rely on through lastOrNull.
            kaesten.forEach { kasten ->
                val links = abbildung.zuAnsicht(kasten.rect.links, kasten.rect.oben)
                val rechts = abbildung.zuAnsicht(kasten.rect.rechts, kasten.rect.unten)
                val istAktiv = kasten.id == auswahl
                // Selection colour takes priority, then manual, then detected.
                val farbe = when {
                    istAktiv -> FarbeAuswahl
                    kasten.istManuell -> FarbeManuell
                    else -> FarbeErkannt
                }
                drawRect(
                    color = farbe,
                    topLeft = links,
                    size = Size(rechts.x - links.x, rechts.y - links.y),
                    style = Stroke(width = if (istAktiv) 4.dp.toPx() else 2.5.dp.toPx()),
                )
                if (istAktiv) {
                    // Drawn handles are 12 dp squares, while getroffeneEcke accepts touches within
                    // 22 dp of a corner on each axis, an area about 44 dp wide.
                    val griff = 12.dp.toPx()
                    Ecke.entries.forEach { ecke ->
                        val p = kasten.rect.eckePunkt(ecke)
                        val ecke = abbildung.zuAnsicht(p.first, p.second)
                        drawRect(
                            color = farbe,
                            topLeft = Offset(ecke.x - griff / 2, ecke.y - griff / 2),
                            size = Size(griff, griff),
                        )
                    }
                }
            }

            (zieh as? Zieh.Neu)?.let { neu ->
                val r = Rechteck(
                    neu.ab.x, neu.ab.y, neu.bis.x, neu.bis.y,
                ).normalisiert()
                // The preview is normalised, so dragging up or to the left still draws a box with
                // a positive size.
                val links = abbildung.zuAnsicht(r.links, r.oben)
                val rechts = abbildung.zuAnsicht(r.rechts, r.unten)
                drawRect(
                    color = FarbeManuell,
                    topLeft = links,
                    size = Size(rechts.x - links.x, rechts.y - links.y),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }

        // Rauszoomen zurück zum ganzen Bild
        if (ansicht.zoom > 1.02f) {
            // Shown only when zoom exceeds 1.02. The click resets to a fresh Ansicht, which
            // klemmen then centres.
            FilledTonalButton(
                onClick = { ansicht = Ansicht() },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp),
            ) {
                // The label rounds the zoom, e.g. 2.6 shows as "3×".
                Text("${ansicht.zoom.roundToInt()}× · ganz zeigen")
            }
        }
    }
}

/** Die Abbildung einer Ansicht: Klammern der Mitte auf die Bildgrenzen,
 *  damit das Bild nie unter der Fläche verschwindet. */
internal fun abbildungAus(
    ansicht: Ansicht,
    einpassung: Abbildung,
    flaecheBreite: Float,
    flaecheHoehe: Float,
    bildBreite: Int,
    bildHoehe: Int,
): Abbildung {
    // The effective scale is the fit scale times the zoom, so zoom 1 reproduces einpassung
    // exactly.
    val faktor = einpassung.skalierung * ansicht.zoom
    val (mitteX, mitteY) = klemmen(
        ansicht, faktor, flaecheBreite, flaecheHoehe, bildBreite, bildHoehe,
    )
    // Places the clamped image centre in the middle of the surface. Example: a 1000×800 surface,
    // factor 0.5 and centre (1000, 1000) give versatzX 500 − 500 = 0 and versatzY 400 − 500 =
    // −100.
    return Abbildung(
        skalierung = faktor,
        versatzX = flaecheBreite / 2f - mitteX * faktor,
        versatzY = flaecheHoehe / 2f - mitteY * faktor,
    )
}

/** Grenzen der Bildmitte: Ist das Bild bei diesem Zoom nicht größer als die
 *  Fläche oder die Mitte unbestimmt, wird mittig festgehalten. */
private fun klemmen(
    ansicht: Ansicht,
    faktor: Float,
    breitePx: Float,
    hoehePx: Float,
    bildBreite: Int,
    bildHoehe: Int,
): Pair<Float, Float> {
    // Half the surface size in image pixels, which is the smallest distance the centre may keep
    // from an image edge. For 1000 px at factor 0.5 that is 1000 image pixels.
    val mx = breitePx / 2f / faktor
    val my = hoehePx / 2f / faktor
    // Each axis is handled on its own. Example: a 4000 px wide image at factor 0.5 is 2000 px
    // wide, wider than a 1000 px surface, so mitteX is clamped to [1000, 3000]. An image no wider
    // than the surface, or a NaN centre, is centred instead.
    val mitteX = when {
        bildBreite * faktor <= breitePx || ansicht.mitteX.isNaN() -> bildBreite / 2f
        else -> ansicht.mitteX.coerceIn(mx, bildBreite - mx)
    }
    // Same rule vertically; a 2000 px tall image at factor 0.5 on an 800 px surface gives a range
    // of [800, 1200].
    val mitteY = when {
        bildHoehe * faktor <= hoehePx || ansicht.mitteY.isNaN() -> bildHoehe / 2f
        else -> ansicht.mitteY.coerceIn(my, bildHoehe - my)
    }
    return mitteX to mitteY
}

/** Zoomt auf den Punkt, auf den man pincht (und verschiebt mit). */
internal fun zoomen(
    ansicht: Ansicht,
    einpassung: Abbildung,
    zoomAenderung: Float,
    verschiebung: Offset,
    zentrum: Offset,
    flaecheBreite: Float,
    flaecheHoehe: Float,
    bildBreite: Int,
    bildHoehe: Int,
): Ansicht {
    // Mapping before this step, so the finger's position can be turned into the image point it
    // currently covers.
    val alt = abbildungAus(
        ansicht, einpassung, flaecheBreite, flaecheHoehe, bildBreite, bildHoehe,
    )
    val unter = alt.zuBild(zentrum) // Bildpunkt unter dem Zentrum vorher
    // Zoom is kept between the fit view (1) and MAX_ZOOM, however far the fingers spread or pinch.
    val zoom = (ansicht.zoom * zoomAenderung).coerceIn(1f, MAX_ZOOM)
    val faktor = einpassung.skalierung * zoom
    // Solves for the centre that puts point unter at the centroid plus the pan. Example: surface
    // 1000, factor 0.5, centroid x 700, no pan and unter.x 2400 give mitteX = 2400 + (500 − 700) /
    // 0.5 = 2000. Mapping back gives 500 + (2400 − 2000) × 0.5 = 700, as intended.
    val mitteX = unter.x + (flaecheBreite / 2f - zentrum.x - verschiebung.x) / faktor
    val mitteY = unter.y + (flaecheHoehe / 2f - zentrum.y - verschiebung.y) / faktor
    // Clamping can override the anchor near image edges or at zoom 1, where the image is centred
    // again.
    val geklemmt = klemmen(
        Ansicht(zoom, mitteX, mitteY), faktor, flaecheBreite, flaecheHoehe, bildBreite, bildHoehe,
    )
    return Ansicht(zoom, geklemmt.first, geklemmt.second)
}

/** Zu welcher Arbeit ein Ziehen nach dem ersten Bewegen gehört. */
private fun beginnen(
    start: Offset,
    abbildung: Abbildung,
    kaesten: List<Kasten>,
    auswahl: Long?,
    anfasserPx: Float,
    waehlen: (Long?) -> Unit,
): Zieh {
    // Also selects or deselects through waehlen as a side effect, so a drag on a box selects it
    // even when no tap happened.
    val bild = abbildung.zuBild(start)
    val aktiv = kaesten.firstOrNull { it.id == auswahl }
    // Corners of the selected box are checked first, so a handle wins even when another box lies
    // over it.
    if (aktiv != null) {
        getroffeneEcke(aktiv.rect, start, abbildung, anfasserPx)?.let { ecke ->
            return Zieh.Skalieren(aktiv.id, ecke, aktiv.rect)
        }
    }
    // Topmost box under the start point, the same rule the tap uses.
    val unter = kaesten.lastOrNull { it.rect.enthaelt(bild.x, bild.y) }
    return if (unter != null) {
        waehlen(unter.id)
        Zieh.Verschieben(unter.id, unter.rect, bild)
    } else {
        waehlen(null)
        // A new box starts with zero size at the touch point, and the gesture loop then grows it
        // by updating bis.
        Zieh.Neu(bild, bild)
    }
}

/**
 * Returns the first corner, in Ecke.entries order, whose view position lies within anfasserPx of
 * the touch on both axes; when a small box has overlapping hit areas, the earlier entry wins.
 */
private fun getroffeneEcke(
    rect: Rechteck,
    punkt: Offset,
    abbildung: Abbildung,
    anfasserPx: Float,
): Ecke? = Ecke.entries.firstOrNull { ecke ->
    val p = rect.eckePunkt(ecke)
    val ecke = abbildung.zuAnsicht(p.first, p.second)
    // Tests a square, not a circle, around each corner, comparing the x and y distances separately
    // in view pixels.
    abs(ecke.x - punkt.x) <= anfasserPx && abs(ecke.y - punkt.y) <= anfasserPx
}
