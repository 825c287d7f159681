package eu.welbevan.kennzeichenblur.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Beschriftungen der Schaltflächen im Video-Bildschirm. */
object ComposableSingletonsVideoScreenKt {

    /**
     * The label is only a left-pointing triangle glyph, with no word beside it.
     */
    internal val `lambda$265784435`: @Composable RowScope.() -> Unit = {
        Text("◀")
    }

    /**
     * Same form as the left glyph, but pointing right.
     */
    internal val `lambda$-1845325189`: @Composable RowScope.() -> Unit = {
        Text("▶")
    }

    internal val `lambda$-1988888228`: @Composable RowScope.() -> Unit = {
        Text("Löschen")
    }

    internal val `lambda$-1022441659`: @Composable RowScope.() -> Unit = {
        Text("Anderes")
    }

    internal val `lambda$-1629877474`: @Composable RowScope.() -> Unit = {
        Text("Speichern")
    }

    internal val `lambda$1649540694`: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }
}
