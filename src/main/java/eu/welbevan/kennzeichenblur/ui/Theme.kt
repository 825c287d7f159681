/*
 * Wraps content in a Material 3 theme whose colours depend on dark mode and on the Android
 * version.
 */
package eu.welbevan.kennzeichenblur.ui

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed fallback scheme: only primary and secondary are set, and all other roles keep the
 * lightColorScheme defaults.
 */
private val Hell = lightColorScheme(
    primary = Color(0xFF1B4B8F),
    secondary = Color(0xFF4A5665),
)

private val Dunkel = darkColorScheme(
    primary = Color(0xFF9EC5FF),
    secondary = Color(0xFFB4BDC8),
)

/**
 * Dynamische Farben (Material You) ab Android 12, auf
 * älteren Geräten feste Farben.
 */
@Composable
fun KennzeichenBlurTheme(
    dunkel: Boolean = isSystemInDarkTheme(),
    inhalt: @Composable () -> Unit,
) {
    // The dynamic schemes read the device's system colours through this context.
    val kontext = LocalContext.current
    // The SDK check comes first, so from Android 12 the fixed schemes are never used. For example,
    // Android 11 in dark mode gets Dunkel.
    val schema = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dunkel) dynamicDarkColorScheme(kontext) else dynamicLightColorScheme(kontext)
        dunkel -> Dunkel
        else -> Hell
    }
    MaterialTheme(colorScheme = schema, content = inhalt)
}
