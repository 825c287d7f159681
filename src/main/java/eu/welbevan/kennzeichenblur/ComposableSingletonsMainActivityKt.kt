/*
 * Holds two fixed button labels as composable lambdas stored once in object fields, so every use
 * shares the same instance.
 */
package eu.welbevan.kennzeichenblur

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button-Beschriftungen aus MainActivity.
 */
object ComposableSingletonsMainActivityKt {
  /**
   * The RowScope receiver matches the content parameter of a Material 3 Button.
   */
  internal val fotoOderVideoWaehlen: @Composable RowScope.() -> Unit = {
    Text(text = "Foto oder Video wählen")
  }

  internal val fotoAufnehmen: @Composable RowScope.() -> Unit = {
    Text(text = "Foto aufnehmen")
  }
}
