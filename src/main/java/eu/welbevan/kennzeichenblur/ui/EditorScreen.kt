/*
 * Draws the image editor screen: the loaded bitmap with its regions fills the space that is left,
 * and a toolbar sits below it with a status line, a threshold slider and action buttons. The
 * screen keeps no state of its own. Every value comes from the EditorZustand passed in, and every
 * user action goes out through a callback, so a change appears only after the caller updates
 * zustand. While zustand.arbeitet is true, a dark overlay with a spinner covers the image, and the
 * buttons and location switch are disabled. The slider stays enabled.
 */
package eu.welbevan.kennzeichenblur.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.welbevan.kennzeichenblur.EditorZustand
import eu.welbevan.kennzeichenblur.model.Rechteck
import kotlin.math.roundToInt

/** Integrierter Editor: Bild mit Bereichen oben, Werkzeugleiste darunter (alles rein Compose). */
@Composable
fun EditorScreen(
    zustand: EditorZustand,
    onAuswahl: (Long?) -> Unit,
    onAendern: (Long, Rechteck) -> Unit,
    onNeu: (Rechteck) -> Unit,
    onLoeschen: () -> Unit,
    onZuruecksetzen: () -> Unit,
    onSchwelle: (Float) -> Unit,
    onSpeichern: () -> Unit,
    onNeuesBild: () -> Unit,
    standortBehalten: Boolean,
    onStandort: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without a bitmap the composable returns at once and draws nothing, not even the toolbar.
    val bild = zustand.bild ?: return

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // weight(1f) gives the image area only the height left over after the toolbar is measured,
        // so the toolbar keeps its natural height and the image area shrinks on small screens.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFF101214)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Regions, fills and selection are passed through unchanged. Edits made in the editor
            // come back only through onAuswahl, onAendern and onNeu.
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

            // The overlay is declared after BildEditor in the same Box, so it is drawn on top of
            // the image. An alpha of 0xAA (170 of 255) darkens the image to about two thirds.
            if (zustand.arbeitet) {
                Box(
                    modifier = Modifier.fillMaxSize().background(Color(0xAA000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White)
                        Text(
                            zustand.arbeitText,
                            modifier = Modifier.padding(top = 12.dp),
                            color = Color.White,
                        )
                    }
                }
            }
        }

        Surface(tonalElevation = 3.dp) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                // A non-null meldung replaces the summary entirely. Otherwise, with 3 detected and
                // 1 manual region, the text reads "3 erkannt, 1 von Hand · auf freie Fläche ziehen
                // = neuer Bereich".
                Text(
                    text = zustand.meldung
                        ?: "${zustand.anzahlErkannt} erkannt, ${zustand.anzahlManuell} von Hand · " +
                        "auf freie Fläche ziehen = neuer Bereich",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )

                Spacer(Modifier.padding(top = 8.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Empfindlichkeit",
                        modifier = Modifier.width(110.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The thumb position comes from zustand.schwelle, so it moves only when the
                    // caller stores the value that onSchwelle receives. That callback fires on
                    // every drag step within 0.1 to 0.9.
                    Slider(
                        value = zustand.schwelle,
                        onValueChange = onSchwelle,
                        modifier = Modifier.weight(1f),
                        valueRange = 0.1f..0.9f,
                    )
                    // The label rounds the threshold to a whole percent: 0.456 becomes 45.6 and is
                    // shown as "ab 46 %".
                    Text(
                        "ab ${(zustand.schwelle * 100).roundToInt()} %",
                        modifier = Modifier.width(80.dp).padding(start = 8.dp),
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Deleting needs a selected region and no running job. With auswahl null the
                    // button stays disabled.
                    OutlinedButton(
                        onClick = onLoeschen,
                        modifier = Modifier.weight(1f),
                        enabled = zustand.auswahl != null && !zustand.arbeitet,
                    ) {
                        Text("Bereich löschen")
                    }
                    OutlinedButton(
                        onClick = onZuruecksetzen,
                        modifier = Modifier.weight(1f),
                        enabled = !zustand.arbeitet,
                    ) {
                        Text("Zurücksetzen")
                    }
                }

                // The switch state comes from the separate standortBehalten parameter, not from
                // zustand. Only its enabled flag depends on the running job.
                StandortSchalter(
                    behalten = standortBehalten,
                    onAendern = onStandort,
                    enabled = !zustand.arbeitet,
                )

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = onNeuesBild,
                        modifier = Modifier.weight(1f),
                        enabled = !zustand.arbeitet,
                    ) {
                        Text("Neues Bild")
                    }
                    // Saving is the only filled Button, which sets it apart from the outlined
                    // actions. Like the others, it is disabled while a job runs.
                    Button(
                        onClick = onSpeichern,
                        modifier = Modifier.weight(1f),
                        enabled = !zustand.arbeitet,
                    ) {
                        Text("Speichern / Teilen")
                    }
                }
            }
        }
    }
}
