/*
 * Shows one full-width row that says whether the location stays in the export, next to a switch
 * bound to the same flag.
 */
package eu.welbevan.kennzeichenblur.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless: the caller owns behalten and must feed the new value back after onAendern, or the
 * switch will not move.
 */
@Composable
internal fun StandortSchalter(behalten: Boolean, onAendern: (Boolean) -> Unit, enabled: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the label take all leftover width, which pushes the switch to the right
        // edge.
        Text(
            text = if (behalten) {
                "Standort bleibt im Export"
            } else {
                "Standort wird entfernt"
            },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // onAendern gets the new checked value; with enabled false the switch is greyed out and
        // ignores taps.
        Switch(
            checked = behalten,
            onCheckedChange = onAendern,
            enabled = enabled,
        )
    }
}
