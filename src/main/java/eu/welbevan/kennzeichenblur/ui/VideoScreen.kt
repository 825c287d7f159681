/*
 * Shows the current video frame in an editor, dims it under a progress overlay while a long task
 * runs, and shows a bottom panel with a status line, a tappable spot strip and action buttons once
 * a video is loaded. All displayed data comes from the one VideoZustand passed in, and every user
 * action leaves through the callback lambdas, so the composables keep no state of their own. While
 * zustand.arbeitet is true, every button in the bottom panel and the location switch are disabled.
 * Fundleiste and Arbeitsanzeige are private helpers that read the same state.
 */
package eu.welbevan.kennzeichenblur.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import eu.welbevan.kennzeichenblur.VideoZustand
import eu.welbevan.kennzeichenblur.model.Rechteck
import kotlin.math.roundToInt

/**
 * Der Bearbeitungsschirm für Videos: Vorschaubild mit Kästchen, Navigation
 * durch die Fundstellen und die Aktionen.
 */
@Composable
fun VideoScreen(
    zustand: VideoZustand,
    onAuswahl: (Long?) -> Unit,
    onAendern: (Long, Rechteck) -> Unit,
    onNeu: (Rechteck) -> Unit,
    onLoeschen: () -> Unit,
    onStelle: (Int) -> Unit,
    onZurueck: () -> Unit,
    onWeiter: () -> Unit,
    onOhneFund: () -> Unit,
    onSpeichern: () -> Unit,
    onAbbrechen: () -> Unit,
    onAnderes: () -> Unit,
    standortBehalten: Boolean,
    onStandort: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The image area takes all leftover height through weight(1f), and the panel below takes only
    // the height it needs.
    Column(modifier.fillMaxSize()) {
        Box(
            Modifier.weight(1f).fillMaxWidth()
                .background(Color(0xFF101214)),
        ) {
            // The local val lets the compiler smart-cast bild to non-null. Without a frame the
            // area stays an empty dark box.
            val bild = zustand.bild
            if (bild != null) {
                BildEditor(
                    anzeige = bild.asImageBitmap(),
                    bildBreite = bild.width,
                    bildHoehe = bild.height,
                    kaesten = zustand.kaesten,
                    fuellungen = zustand.fuellungen,
                    auswahl = zustand.auswahl,
                    onAuswahl = onAuswahl,
                    onAendern = onAendern,
                    onNeu = onNeu,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // This overlay is declared after the editor inside the same Box, so it is drawn on top
            // of it. The 0xCC alpha dims the frame rather than hiding it.
            if (zustand.arbeitet) {
                Box(
                    Modifier.fillMaxSize().background(Color(0xCC000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Arbeitsanzeige(zustand, onAbbrechen)
                }
            }
        }

        // The whole control panel is left out until a video is loaded.
        if (zustand.hatVideo) {
            Surface(tonalElevation = 3.dp) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // zeitUs is in microseconds, so 2_500_000 becomes 2.5 seconds.
                    val sekunden = zustand.zeitUs / 1_000_000f
                    // A pending meldung replaces the generated status line. index is zero-based,
                    // so index 0 of 12 spots at 2.5 s with 3 boxes reads "Stelle 1 von 12 · 2.5 s
                    // · 3 Bereiche hier".
                    val meldung = zustand.meldung
                        ?: ("Stelle ${zustand.index + 1} von ${zustand.anzahlStellen}" +
                            " · %.1f s".format(sekunden) +
                            " · ${zustand.kaesten.size} Bereiche hier")
                    Text(
                        meldung,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    Fundleiste(zustand, onStelle)
                    Spacer(Modifier.height(8.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // "zurück" is disabled at the first spot, and "weiter" is disabled at the
                        // last one. With zero spots, index < -1 fails, so "weiter" is disabled as
                        // well.
                        OutlinedButton(
                            onClick = onZurueck,
                            enabled = zustand.index > 0 && !zustand.arbeitet,
                            modifier = Modifier.weight(1f),
                        ) { Text("zurück") }
                        // Weight 2f makes the middle button twice as wide as each side button. It
                        // is disabled when no spot is without a find.
                        OutlinedButton(
                            onClick = onOhneFund,
                            enabled = zustand.ohneFund > 0 && !zustand.arbeitet,
                            modifier = Modifier.weight(2f),
                        ) { Text("ohne Fund (${zustand.ohneFund})") }
                        OutlinedButton(
                            onClick = onWeiter,
                            enabled = zustand.index < zustand.anzahlStellen - 1 && !zustand.arbeitet,
                            modifier = Modifier.weight(1f),
                        ) { Text("weiter") }
                    }
                    StandortSchalter(standortBehalten, onStandort, !zustand.arbeitet)
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Deleting needs a selected box, so the button stays disabled while
                        // auswahl is null.
                        OutlinedButton(
                            onClick = onLoeschen,
                            enabled = zustand.auswahl != null && !zustand.arbeitet,
                            modifier = Modifier.weight(1f),
                        ) { Text("Box löschen") }
                        OutlinedButton(
                            onClick = onAnderes,
                            enabled = !zustand.arbeitet,
                            modifier = Modifier.weight(1f),
                        ) { Text("anderes Video") }
                        Button(
                            onClick = onSpeichern,
                            enabled = !zustand.arbeitet,
                            modifier = Modifier.weight(1f),
                        ) { Text("speichern") }
                    }
                }
            }
        }
    }
}

/**
 * Leiste unter dem Bild: ein Strich pro Stelle, rot = ohne Bereiche.
 * Der aktuelle Strich ist hervorgehoben und voll hoch. Einen Strich
 * antippen springt dorthin.
 */
@Composable
private fun Fundleiste(zustand: VideoZustand, onStelle: (Int) -> Unit) {
    // The strip has one entry per spot. An empty list draws nothing, which also avoids a division
    // by zero below.
    val anzahl = zustand.fundzahlen.size
    if (anzahl == 0) return
    Canvas(
        Modifier.fillMaxWidth().height(22.dp).pointerInput(anzahl) {
            detectTapGestures { offset ->
                val i = (offset.x / size.width * anzahl)
                    .toInt().coerceIn(0, anzahl - 1)
                onStelle(i)
            }
        },
    ) {
        // Each spot gets an equal slice of the width. Its bar is 70% of the slice, with a 15% gap
        // on each side, so the bars are centred and separated.
        val breiteJe = size.width / anzahl
        for (i in 0 until anzahl) {
            val gefunden = zustand.fundzahlen[i] > 0
            val dran = i == zustand.index
            // The current spot is always yellow, whatever it contains. Other spots are grey when
            // they have boxes and red when they have none.
            val farbe = when {
                dran -> Color(0xFFFFD54F)
                gefunden -> Color(0xFF9AA4B1)
                else -> Color(0xFFFF5252)
            }
            val x = i * breiteJe + breiteJe * 0.15f
            // The current bar fills the full height from the top. The others are half height and
            // start a quarter of the way down, so they sit vertically centred.
            val y = if (dran) 0f else size.height * 0.25f
            drawRect(
                color = farbe,
                topLeft = Offset(x, y),
                size = Size(
                    (breiteJe * 0.7f).coerceAtLeast(1f),
                    if (dran) size.height else size.height * 0.5f,
                ),
            )
        }
    }
}

/** Schirm eines langen Vorgangs: Balken mit Prozent und Rechenzeit-Hinweis. */
@Composable
private fun Arbeitsanzeige(zustand: VideoZustand, onAbbrechen: () -> Unit) {
    Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A known share above 0 shows a determinate bar and a rounded percentage, so 0.426 shows
        // "43 %". A share of 0 means progress is unknown, so a spinner is shown instead.
        if (zustand.anteil > 0f) {
            LinearProgressIndicator(
                progress = { zustand.anteil },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "${(zustand.anteil * 100).roundToInt()} %",
                style = MaterialTheme.typography.labelLarge,
                color = Color.White,
            )
        } else {
            CircularProgressIndicator(color = Color.White)
        }
        Spacer(Modifier.height(12.dp))
        Text(zustand.arbeitText, color = Color.White, textAlign = TextAlign.Center)
        // The duration hint and the cancel button appear only once a share is known. During the
        // spinner phase the task cannot be cancelled from this screen.
        if (zustand.anteil > 0f) {
            Spacer(Modifier.height(4.dp))
            Text(
                "Rechnen Sie mit etwa der dreifachen Videolänge.",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xCCFFFFFF),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            OutlinedButton(onClick = onAbbrechen) { Text("abbrechen") }
        }
    }
}
