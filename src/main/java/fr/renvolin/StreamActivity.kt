/*
 * Shows a waiting screen while the server prepares a stream, then shows the server's player page
 * in a full-screen WebView. onCreate reads the extras and hands them to Stream, which polls
 * Server.prepare and keeps the last Prep and any error in Compose state. Each change recomposes
 * Stream, which then shows either the WebView or the waiting screen with its pulsing backdrop,
 * title art and status line.
 */
package fr.renvolin

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lecteur : écran d'attente pendant que le serveur prépare le flux, puis la page du lecteur du
 * serveur (extra `url`) en plein écran. Retour ferme l'activité.
 */
class StreamActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs must be ready before any request, since Net reads the account token from it.
        Prefs.init(this)
        val url = intent.getStringExtra("url").orEmpty()
        val title = intent.getStringExtra("title").orEmpty()
        // The media extra is required: without it the !! throws and onCreate fails.
        val media = Media.fromJson(JSONObject(intent.getStringExtra("media")!!))
        // Season and episode default to 1 when absent, and they are passed to Server.prepare even
        // for a film.
        val season = intent.getIntExtra("season", 1)
        val episode = intent.getIntExtra("episode", 1)
        setContent { CineTheme { Stream(url, title, media, season, episode) } }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun Stream(url: String, title: String, media: Media, season: Int, episode: Int) {
    var prep by remember { mutableStateOf<Prep?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Interroge la préparation environ une fois par seconde jusqu'à "ready", "refused" ou une erreur.
    LaunchedEffect(Unit) {
        // The logo loads in a child coroutine, so polling starts without waiting for it.
        launch { loadStreamLogo(media) }
        while (true) {
            // Any exception ends polling: its message, or its class name when it has none,
            // replaces the progress text.
            val p = try { Server.prepare(media, season, episode) } catch (e: Exception) {
                error = "Échec : ${e.message ?: e.javaClass.simpleName}"
                return@LaunchedEffect
            }
            prep = p
            // Any other status, such as preparing, waits a second and asks again.
            if (p.status == "ready" || p.status == "refused") return@LaunchedEffect
            delay(1000)
        }
    }

    // Once the stream is ready, the WebView replaces the whole screen; the return keeps the
    // waiting screen out of the composition.
    if (prep?.status == "ready") {
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    // Lets the page start media without a user gesture, so playback needs no
                    // click.
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        return
    }

    val zoom = remember { Animatable(1f) }
    LaunchedEffect(Unit) { zoomPulse(zoom) }
    Box(Modifier.fillMaxSize().background(Bg)) {
        // The backdrop is drawn at 45% opacity and scaled on both axes by the value zoomPulse
        // drives.
        Box(Modifier.fillMaxSize().graphicsLayer { scaleX = zoom.value; scaleY = zoom.value; alpha = 0.45f }) {
            FullBackdrop.draw(media.backdrop)
        }
        Column(Modifier.align(Alignment.CenterStart).padding(start = ContentStart, end = 48.dp)) {
            TitleArt(media, 120.dp)
            Spacer(Modifier.height(12.dp))
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(18.dp))
            val p = prep
            Text(
                when {
                    // An error outranks any Prep, and refused outranks the progress text; with a
                    // total of 0 the done/total count is left out.
                    error != null -> error!!
                    p?.status == "refused" -> "Ce titre n'est pas disponible sur ton serveur."
                    p == null -> "Connexion au serveur…"
                    else -> "Préparation… ${p.step ?: ""} ${if (p.total > 0) "${p.done}/${p.total}" else ""}".trim()
                },
                color = if (error != null || p?.status == "refused") Accent else Muted,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
