/*
 * Takes a photo or video as a content URI from a share, view or edit intent, or from the picker or
 * camera, and shows the matching editor. The activity reduces each incoming intent to one allowed
 * URI in the observable field eingang. App reacts to each new value with a LaunchedEffect.
 * istVideo picks which of the two view models loads the URI, and the other one is closed first.
 * The video screen, the image editor or the start screen is then shown, depending on both models'
 * state. The camera target URI is kept in saveable state so that it survives a recreated activity.
 */
package eu.welbevan.kennzeichenblur

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.welbevan.kennzeichenblur.ui.EditorScreen
import eu.welbevan.kennzeichenblur.ui.KennzeichenBlurTheme
import eu.welbevan.kennzeichenblur.ui.VideoScreen

/** Nimmt Bild und Video von außen entgegen. */
class MainActivity : ComponentActivity() {

    // Was von außen eingereicht wurde.
    private val eingang = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The intent is read only on a fresh start, not after recreation, so a URI that was
        // already handled is not loaded again; the view models keep what was loaded.
        if (savedInstanceState == null) {
            eingang.value = uriAus(intent)
            Aufnahmen.aufraeumen(this)
        }

        // Vorschaubild für die App-Übersicht verhindern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This call exists only from API 33 on; older devices skip it and keep their recents
            // thumbnail.
            setRecentsScreenshotEnabled(false)
        }

        setContent {
            KennzeichenBlurTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // App reads eingang.value inside composition, so a change from onNewIntent
                    // recomposes it and restarts its LaunchedEffect with the new URI.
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
        // Replacing the stored intent makes later reads of intent return the newest one rather
        // than the launch intent.
        setIntent(intent)
        // mutableStateOf compares values structurally, so sharing the same URI again does not
        // change state and does not trigger a reload.
        eingang.value = uriAus(intent)
    }

    private fun uriAus(intent: Intent?): Uri? {
        // SEND carries the URI in EXTRA_STREAM, while VIEW and EDIT carry it in data; any other
        // action, such as a plain launcher start or a null intent, yields null.
        val uri = when (intent?.action) {
            Intent.ACTION_SEND ->
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            Intent.ACTION_VIEW, Intent.ACTION_EDIT -> intent.data
            else -> null
        }
        // A URI that fails the check is dropped as if nothing had been shared.
        return uri?.takeIf { erlaubt(it) }
    }

    // Nur content-URIs annehmen, die nicht auf eine eigene Freigabe zeigen.
    private fun erlaubt(uri: Uri): Boolean {
        if (uri.scheme != "content") return false
        // For example, an authority such as "<packageName>.provider" starts with the own package
        // name and is rejected.
        return uri.authority?.startsWith(packageName) != true
    }
}

/**
 * Einstieg: nimmt ein geteiltes oder per Knopf gewähltes Foto oder Video
 * entgegen und zeigt je nach Zustand die Video-, Bild- oder Startansicht.
 */
@Composable
fun App(eingang: Uri?, modifier: Modifier = Modifier) {
    // viewModel() returns models scoped to the activity, so both survive configuration changes and
    // keep their loaded media.
    val bild: EditorViewModel = viewModel()
    val video: VideoViewModel = viewModel()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED.
    val zustand by bild.zustand.collectAsStateWithLifecycle()
    val videoZustand by video.zustand.collectAsStateWithLifecycle()
    val kontext = LocalContext.current

    // Von Hand gewähltes Medium landet hier.
    val auswahl = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult

        // Vor dem Laden wird die jeweils andere Ansicht geschlossen, damit Bild
        // und Video nicht gleichzeitig geladen sind.
        if (istVideo(kontext, uri)) {
            bild.schliessen()
            video.videoLaden(uri)
        } else {
            video.schliessen()
            bild.bildLaden(uri)
        }
    }

    // Geteiltes Medium beim Start direkt übernehmen.
    LaunchedEffect(eingang) {
        // The effect is keyed on the URI, so it runs once per distinct value; a null value, as
        // after recreation, does nothing.
        eingang ?: return@LaunchedEffect
        // Gleicher Neustart für ein über „Teilen" eingetragenes Medium.
        if (istVideo(kontext, eingang)) { bild.schliessen(); video.videoLaden(eingang) }
        else { video.schliessen(); bild.bildLaden(eingang) }
    }

    // Ziel der eigenen Kamera. TakePicture speichert die Aufnahme ins hier
    // hinterlegte Ziel; als Ergebnis kommt nur zurück, ob gespeichert wurde.
    // Über saveable bleibt das Ziel bis zur Rückkehr erhalten, auch wenn die
    // Activity neu erstellt wird.
    val aufnahmeUri = rememberSaveable {
        // Uri is Parcelable, so the value can be written to the saved-instance bundle.
        mutableStateOf<Uri?>(null)
    }

    // Einstellung „Standort behalten", in den Einstellungen gespeichert.
    val einstellungen = remember { Einstellungen(kontext) }
    var standortBehalten by remember {
        // The stored preference is read only once per composition lifetime; standortUmschalten
        // keeps both copies in step.
        mutableStateOf(einstellungen.standortBehalten)
    }
    fun standortUmschalten(neu: Boolean) {
        // Writing the preference as well matters because VideoViewModel.exportieren reads it again
        // at export time instead of taking it from the UI.
        einstellungen.standortBehalten = neu
        standortBehalten = neu
    }

    val aufnahme = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { gespeichert ->
        if (gespeichert) {
            // The photo always goes to the image model without a type check. The camera button
            // exists only on the start screen, where no video is open.
            aufnahmeUri.value?.let { bild.bildLaden(it) }
        }
    }

    when {
        // Die Videoansicht hat Vorrang, solange ein Video geladen ist oder
        // verarbeitet wird.
        videoZustand.hatVideo || videoZustand.arbeitet -> VideoScreen(
            zustand = videoZustand,
            onAuswahl = video::auswaehlen,
            onAendern = video::kastenAendern,
            onNeu = video::kastenHinzufuegen,
            onLoeschen = video::auswahlLoeschen,
            onStelle = video::stelleOeffnen,
            onZurueck = video::zurueck,
            onWeiter = video::weiter,
            onOhneFund = video::naechsteOhneFund,
            onSpeichern = video::exportieren,
            onAbbrechen = video::abbrechen,
            onAnderes = {
                video.schliessen()
                // gleicher Neustart
                auswahl.launch(
                    PickVisualMediaRequest(
                        PickVisualMedia.ImageAndVideo,
                    ),
                )
            },
            standortBehalten = standortBehalten,
            onStandort = { standortUmschalten(it) },
            modifier = modifier,
        )
        // This is reached only when the video model is neither holding a video nor busy. If
        // neither model holds media, the start screen shows the image model's progress, and its
        // message prefers the video model's one.
        zustand.hatBild -> EditorScreen(
            zustand = zustand,
            onAuswahl = bild::auswaehlen,
            onAendern = bild::kastenAendern,
            onNeu = { bild.kastenHinzufuegen(it) },
            onLoeschen = bild::auswahlLoeschen,
            onZuruecksetzen = bild::zuruecksetzen,
            onSchwelle = bild::schwelleSetzen,
            onSpeichern = bild::exportieren,
            onNeuesBild = bild::schliessen,
            standortBehalten = standortBehalten,
            onStandort = { standortUmschalten(it) },
            modifier = modifier,
        )
        else -> StartScreen(
            arbeitet = zustand.arbeitet,
            arbeitText = zustand.arbeitText,
            meldung = videoZustand.meldung ?: zustand.meldung,
            onWaehlen = {
                auswahl.launch(
                    PickVisualMediaRequest(
                        PickVisualMedia.ImageAndVideo,
                    ),
                )
            },
            onKamera = {
                val ziel = Aufnahmen.neu(kontext)
                aufnahmeUri.value = ziel
                aufnahme.launch(ziel)
            },
            modifier = modifier,
        )
    }
}

/** Ob das gewählte Medium ein Video ist, gemessen am MIME-Typ. */
private fun istVideo(kontext: Context, uri: Uri): Boolean =
    kontext.contentResolver.getType(uri)?.startsWith("video/") == true

/**
 * Both buttons are disabled only while the image model is working; the status line below shows
 * arbeitText while working and otherwise the message.
 */
@Composable
private fun StartScreen(
    arbeitet: Boolean,
    arbeitText: String,
    meldung: String?,
    onWaehlen: () -> Unit,
    onKamera: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Kennzeichen leeren", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            "Fotos und Videos. Erkennung und Bearbeitung laufen vollst\u00e4ndig auf dem Ger\u00e4t. Ver\u00e4ndert wird nur das Kennzeichen.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        Button(
            onClick = onWaehlen,
            modifier = Modifier.fillMaxWidth(),
            enabled = !arbeitet,
        ) {
            Text(stringResource(R.string.bild_waehlen))
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onKamera,
            modifier = Modifier.fillMaxWidth(),
            enabled = !arbeitet,
        ) {
            Text(stringResource(R.string.aufnehmen))
        }
        // With arbeitet false and meldung null, neither the spacer nor the status text is drawn.
        if (arbeitet || meldung != null) {
            Spacer(Modifier.height(24.dp))
            Text(
                if (arbeitet) arbeitText else meldung.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
