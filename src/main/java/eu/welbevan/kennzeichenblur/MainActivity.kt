package eu.welbevan.kennzeichenblur

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import eu.welbevan.kennzeichenblur.ui.KennzeichenBlurTheme

/** Nimmt Bild und Video von außen entgegen. */
class MainActivity : ComponentActivity() {

    // Was von außen eingereicht wurde.
    private val eingang = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation, so a restored activity neither re-reads the launching intent nor
        // runs the cleanup again.
        if (savedInstanceState == null) {
            eingang.value = uriAus(intent)
            Aufnahmen.aufraeumen(this)
        }

        // Vorschaubild für die App-Übersicht verhindern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(false)
        }

        setContent {
            KennzeichenBlurTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    App(
                        eingang = eingang.value,
                        modifier = Modifier.safeDrawingPadding()
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, later reads of intent would still return the launching intent.
        setIntent(intent)
        eingang.value = uriAus(intent)
    }

    private fun uriAus(intent: Intent?): Uri? {
        val uri = when (intent?.action) {
            // SEND carries the URI in EXTRA_STREAM, while VIEW and EDIT carry it in data.
            Intent.ACTION_SEND ->
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            Intent.ACTION_VIEW, Intent.ACTION_EDIT -> intent.data
            else -> null
        }
        // A URI that fails the check counts as no input at all.
        return uri?.takeIf { erlaubt(it) }
    }

    // Nur content-URIs annehmen, die nicht auf eine eigene Freigabe zeigen.
    private fun erlaubt(uri: Uri): Boolean {
        if (uri.scheme != "content") return false
        // Authorities starting with the package name belong to this app's own providers and are
        // rejected. A null authority makes this true, so it is accepted.
        return uri.authority?.startsWith(packageName) != true
    }
}
