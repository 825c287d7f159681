/*
 * Holds the video screen's fixed button labels as shared RowScope composable lambdas, matching the
 * content slot of a Material 3 Button.
 */
package eu.welbevan.kennzeichenblur.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Beschriftungen der Schaltflächen im Video-Bildschirm. */
object ComposableSingletonsVideoScreenKt {

    /**
     * Shows only a left-pointing triangle glyph instead of a word.
     */
    internal val zurueck: @Composable RowScope.() -> Unit = {
        Text("◀")
    }

    /**
     * Right-pointing counterpart of zurueck, again a bare glyph.
     */
    internal val weiter: @Composable RowScope.() -> Unit = {
        Text("▶")
    }

    internal val loeschen: @Composable RowScope.() -> Unit = {
        Text("Löschen")
    }

    internal val anderes: @Composable RowScope.() -> Unit = {
        Text("Anderes")
    }

    internal val speichern: @Composable RowScope.() -> Unit = {
        Text("Speichern")
    }

    internal val abbrechen: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }
}
