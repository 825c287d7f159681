package eu.welbevan.kennzeichenblur.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Beschriftungen der Schaltflächen im Editor-Bildschirm. */
object ComposableSingletonsEditorScreenKt {

    /**
     * Kept once as an object property, so every use receives the same lambda instance instead of a
     * new one per call.
     */
    internal val `lambda$-1245113849`: @Composable RowScope.() -> Unit = {
        Text("Löschen")
    }

    internal val `lambda$420811390`: @Composable RowScope.() -> Unit = {
        Text("Zurücksetzen")
    }

    internal val `lambda$-1620947320`: @Composable RowScope.() -> Unit = {
        Text("Anderes Bild")
    }

    internal val `lambda$-1362615418`: @Composable RowScope.() -> Unit = {
        Text("Speichern")
    }
}
