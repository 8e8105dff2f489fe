/*
 * Renders the settings page of a TV app: local editable copies of the stored preferences, a
 * logged-in user's profile editor, and the catalogue choice. SettingsScreen copies Prefs values
 * into remembered state once and writes them back only when "Enregistrer" is pressed. On that
 * save, a changed server or TMDB key also drops the data cached for the old one. ProfileSection,
 * shown only to a logged-in user, edits name, avatar and visibility on its own and saves through
 * runProfileSave. The connection test and the profile save run in coroutines from
 * rememberCoroutineScope and report back through a message state that the row beside their button
 * shows.
 */
package fr.renvolin

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onSaved: () -> Unit, onCatalog: () -> Unit) {
    // The State object itself is kept so runServerTest receives the holder, not a copied string,
    // and reads whatever address it holds when the coroutine runs.
    val serverState = remember { mutableStateOf(Prefs.server) }
    var server by serverState
    // remember has no keys, so these copies are read from Prefs once; a Prefs change made
    // elsewhere while the screen stays shown does not refresh them.
    var tmdb by remember { mutableStateOf(Prefs.tmdbKey) }
    var lang by remember { mutableStateOf(Prefs.lang) }
    var onlyAvail by remember { mutableStateOf(Prefs.onlyAvailable) }
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val scope = rememberCoroutineScope()
    // Null whenever the user is not logged in. This also picks which text field takes initial
    // focus further down.
    val profile = if (Account.state == Account.State.LoggedIn) Account.profile else null
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = ContentStart, end = 64.dp, top = 40.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Réglages", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))

        if (Account.state == Account.State.LoggedIn) {
            Label("Compte")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Connecté en tant que ${Prefs.user} · reprise, historique et liste synchronisés",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(end = 16.dp),
                )
                NButton("Se déconnecter", Icons.AutoMirrored.Filled.ExitToApp, onClick = { Account.logout() })
            }
            Spacer(Modifier.height(10.dp))
            // The profile editor is skipped if a logged-in account has no loaded profile yet.
            profile?.let { ProfileSection(it) }
        }

        Label("Adresse du serveur de films")
        // Editing clears msg so an earlier test result is never shown next to a different address.
        // Autofocus goes here only without a profile, since ProfileSection's name field asks for
        // focus itself.
        TvTextField(server, { server = it; msg = null }, "http://192.168.1.20:8080", Modifier.fillMaxWidth(0.7f), KeyboardType.Uri, autoFocus = profile == null)
        Hint("Le serveur doit répondre à /movie/{id}, /serie/{id}/{saison}/{épisode} et /api/{id} (identifiants TMDB).")
        Row(verticalAlignment = Alignment.CenterVertically) {
            NButton("Tester la connexion", Icons.Default.Refresh, onClick = { scope.launch { runServerTest(msgState, serverState) } })
            msg?.let {
                // The success colour depends on the result text starting with "Connexion OK", so
                // changing that wording in Server.ping changes the colour.
                Text(it, color = if (it.startsWith("Connexion OK")) Ok else Muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 16.dp))
            }
        }

        Spacer(Modifier.height(10.dp))
        Label("Clé TMDB (catalogue, affiches, recherche)")
        TvTextField(tmdb, { tmdb = it }, "Clé d'API v3 ou jeton de lecture v4", Modifier.fillMaxWidth(0.7f))
        Hint("Gratuite sur themoviedb.org → Paramètres → API. Astuce : depuis un ordinateur, « adb shell input text TACLE » remplit le champ.")

        Spacer(Modifier.height(10.dp))
        Label("Langue par défaut")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The empty string is a real option, stored as-is in Prefs.lang; langLabel supplies
            // its visible text.
            listOf("", "vf", "vostfr").forEach { l ->
                Choice(langLabel(l), lang == l, { lang = l })
            }
        }

        Spacer(Modifier.height(10.dp))
        Label("Catalogue")
        // A null catalogue reads as "Aucun" on the button.
        val cat = CurrentCatalog.value
        NButton("${cat?.name ?: "Aucun"} · Changer de catalogue", Icons.Default.Refresh, onClick = onCatalog)
        // The check mark in the text repeats the selected state, so it stays readable even where
        // the Choice styling is subtle.
        Choice(
            if (onlyAvail) "✓  Masquer les titres absents du serveur" else "Masquer les titres absents du serveur",
            onlyAvail,
            { onlyAvail = !onlyAvail },
        )

        Spacer(Modifier.height(18.dp))
        // Both change flags are computed before the assignments, because afterwards Prefs already
        // holds the new values and would compare equal. The server goes through Prefs.normalize
        // and the key through trim, so typing "abc " over a stored "abc" does not count as a key
        // change.
        NButton("Enregistrer", Icons.Default.Check, onClick = {
            val serverChanged = Prefs.normalize(server) != Prefs.server
            val keyChanged = tmdb.trim() != Prefs.tmdbKey
            Prefs.server = server
            Prefs.tmdbKey = tmdb
            Prefs.lang = lang
            Prefs.onlyAvailable = onlyAvail
            if (serverChanged) { Server.states.clear(); Account.refreshAsync() }
            if (keyChanged) {
                // With a new key, browse data and every search cache are emptied so nothing
                // fetched with the old key stays on screen.
                BrowseData.reset()
                SearchData.trending = emptyList()
                SearchData.results = emptyList()
                SearchData.searched = null
            }
            onSaved()
        })
        Spacer(Modifier.height(10.dp))
        // Shown last so the version is visible at the bottom of the scrolled page.
        Hint("Version ${Updater.VERSION}")
    }
}

/** Section profil de la page Réglages : nom affiché, avatar et visibilité
 *  communautaire. */
@Composable
private fun ProfileSection(profile: Profile) {
    // Seeded from the profile once; remember has no key, so a different Profile passed later would
    // not reset these fields.
    val displayState = remember { mutableStateOf(profile.display) }
    var display by displayState
    val avatarState = remember { mutableStateOf(profile.avatar) }
    var avatar by avatarState
    val shareState = remember { mutableStateOf(profile.share) }
    var share by shareState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val scope = rememberCoroutineScope()
    // A blank or whitespace name falls back to the account's user name, e.g. "  " shows Prefs.user
    // in the preview and avatar initial.
    val shownName = display.trim().ifEmpty { Prefs.user }

    Label("Profil")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(avatar, shownName, 56.dp)
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(shownName, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                if (share) "Visible dans Communauté" else "Masqué de Communauté",
                color = Muted, style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    Label("Nom affiché")
    // Both edits here clear msg, so a saved or error message never outlives the change that
    // follows it.
    TvTextField(display, { display = it; msg = null }, "Prénom ou pseudo", Modifier.fillMaxWidth(0.5f), autoFocus = true)
    Label("Avatar")
    // Order is photo, initial, then every entry of Account.avatars with an "e:" prefix. The photo
    // is offered only when the stored profile already has a data: avatar, since photos can't be
    // set from this screen. The check uses profile.avatar, not the state, so picking another
    // option keeps the photo in the row.
    val options = buildList {
        if (profile.avatar.startsWith("data:")) add(profile.avatar)
        add("")
        Account.avatars.forEach { add("e:$it") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        options.forEach { opt ->
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // Selection compares against the edited state, so the highlight follows clicks
                // before anything is saved.
                AvatarChoice(opt, shownName, selected = opt == avatar, onClick = { avatar = opt; msg = null })
                // Only the photo and the initial get a caption; the prefixed entries show their
                // avatar alone.
                val label = when {
                    opt.startsWith("data:") -> "Photo"
                    opt.isEmpty() -> "Initiale"
                    else -> null
                }
                if (label != null) Text(label, color = Muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    Hint("Pour mettre une photo, utilise la version web (Réglages → Profil).")
    // Toggling also clears msg, like the name and avatar edits.
    Choice(
        if (share) "✓  Visible dans Communauté" else "Visible dans Communauté",
        share,
        { share = !share; msg = null },
    )
    Hint("Les autres membres voient ton nom, ton avatar et ce que tu as regardé récemment.")
    Row(verticalAlignment = Alignment.CenterVertically) {
        NButton(
            "Enregistrer le profil",
            Icons.Default.Check,
            onClick = {
                scope.launch {
                    // A blank name stops here, so the profile is never saved with it. The trimmed
                    // name is what gets sent.
                    if (display.trim().isEmpty()) msg = "Le nom ne peut pas être vide."
                    else runProfileSave(msgState, displayState, avatarState, profile, shareState)
                }
            },
        )
        msg?.let {
            // The colour is tied to this exact success string from runProfileSave, so edit both
            // together.
            Text(it, color = if (it == "Profil enregistré.") Ok else Muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 16.dp))
        }
    }
    Spacer(Modifier.height(10.dp))
}

/**
 * The two border states are kept apart: the Accent ring marks the chosen avatar and the white ring
 * with a 1.12 scale marks focus. The container stays transparent either way, so only the ring and
 * the scale change.
 */
@Composable
private fun AvatarChoice(avatar: String, name: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(CircleShape),
        colors = ClickableSurfaceDefaults.colors(containerColor = Color.Transparent, focusedContainerColor = Color.Transparent),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.12f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(3.dp, if (selected) Accent else Color.Transparent), shape = CircleShape),
            focusedBorder = Border(BorderStroke(3.dp, Color.White), shape = CircleShape),
        ),
    ) { Avatar(avatar, name, 46.dp, Modifier.padding(5.dp)) }
}

/**
 * Shared bold heading style for each section of the page.
 */
@Composable
private fun Label(s: String) {
    Text(s, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
}

/**
 * Muted small text at 70% width, the same width as the wide text fields, so hints line up under
 * them.
 */
@Composable
private fun Hint(s: String) {
    Text(s, color = Muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth(0.7f))
}
