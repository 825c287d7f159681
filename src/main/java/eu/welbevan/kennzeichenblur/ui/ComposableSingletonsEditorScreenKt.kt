/*
 * Holds fixed German button labels as RowScope composable lambdas, the content shape of a Material
 * 3 Button, each kept as one shared instance in the object.
 */
package eu.welbevan.kennzeichenblur.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Beschriftungen der Schaltflächen im Editor-Bildschirm. */
object ComposableSingletonsEditorScreenKt {

    /**
     * Label text is a literal here, not a string resource.
     */
    internal val loeschen: @Composable RowScope.() -> Unit = {
        Text("Löschen")
    }

    internal val zuruecksetzen: @Composable RowScope.() -> Unit = {
        Text("Zurücksetzen")
    }

    internal val anderesBild: @Composable RowScope.() -> Unit = {
        Text("Anderes Bild")
    }

    internal val speichern: @Composable RowScope.() -> Unit = {
        Text("Speichern")
    }
}
