/*
 * Loads the community member list from the server and shows one horizontal history row per member,
 * with a backdrop that follows the focused card. The loaded members, the error text, the focused
 * media and the scroll states are kept in the shared CommunityData object, so they are still there
 * when the screen is shown again. CommunityScreen fetches the list and makes duplicate names
 * distinct, then passes each member to MemberRow. MemberRow reuses a scroll state for each member
 * and writes the focused card back into the shared object.
 */
package fr.renvolin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/** Communauté : une rangée d'historique par membre qui partage son activité. */
@Composable
fun CommunityScreen(onOpen: (Media) -> Unit) {
    val data = CommunityData
    // Starts as ready when the remembered focus key begins with "community:", the prefix given to
    // this screen's cards. Coming back here then shows the cached members at once instead of an
    // empty list while the reload runs.
    var ready by remember { mutableStateOf(FocusMemory.key?.startsWith("community:") == true) }
    LaunchedEffect(Unit) {
        try {
            val j = Net.getJson("${Server.base}/api/community")
            val arr = j.optJSONArray("members")
            val list = if (arr != null) List(arr.length()) { Member.fromJson(arr.getJSONObject(it)) } else emptyList()
            // Noms identiques : distingue-les d'un suffixe #n.
            val seen = HashMap<String, Int>()
            data.members = list.map { m ->
                val c = seen.merge(m.name, 1) { a, b -> a + b }!!
                if (c == 1) m else m.copy(name = "${m.name}#$c")
            }
            // Clears an earlier failure so that a successful reload hides the error notice.
            data.error = null
        } catch (e: Exception) {
            // On failure data.members keeps its previous value, so an earlier list still shows
            // below the error.
            data.error = "Impossible de charger la communauté (${e.message ?: e.javaClass.simpleName})."
        }
        // Set after the try/catch so that both success and failure end the loading state.
        ready = true
    }

    val members = if (ready) data.members.orEmpty() else emptyList()
    // Is -1 when no member has any history, and then no card asks for focus.
    val initialIndex = members.indexOfFirst { it.history.isNotEmpty() }

    Box(Modifier.fillMaxSize()) {
        // Uses the focused media first, otherwise the first item of the member chosen for
        // autofocus, and null when neither exists.
        Backdrop(data.focused?.backdrop ?: members.getOrNull(initialIndex)?.history?.firstOrNull()?.backdrop, 0.5f)
        Column(Modifier.fillMaxSize()) {
            Text("Communauté", Modifier.padding(start = ContentStart, top = 40.dp),
                color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text("Ce que regardent les membres qui partagent leur activité",
                Modifier.padding(start = ContentStart, top = 4.dp, bottom = 12.dp), color = Muted,
                style = MaterialTheme.typography.bodyMedium)
            when {
                // The error takes priority over the loading and empty messages, and the list below
                // is still drawn.
                data.error != null -> Notice(data.error!!)
                !ready || data.members == null -> Notice("Chargement…")
                members.isEmpty() -> Notice("Personne ne partage son activité pour l'instant.")
            }
            LazyColumn(Modifier.weight(1f), state = data.column,
                contentPadding = PaddingValues(top = 8.dp, bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                itemsIndexed(members, key = { _, m -> m.id }) { i, m ->
                    MemberRow(m, data, i == initialIndex, onOpen)
                }
            }
        }
    }
}

/** Un membre : en-tête (avatar, nom, dernière activité) puis sa rangée d'historique. */
@Composable
private fun MemberRow(m: Member, st: CommunityData, autoFocus: Boolean, onOpen: (Media) -> Unit) {
    Column {
        Row(Modifier.padding(start = ContentStart), verticalAlignment = Alignment.CenterVertically) {
            Avatar(m.avatar, m.name, 34.dp)
            Spacer(Modifier.width(12.dp))
            Text(m.name, color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
            if (m.me) Text("  (toi)", color = Muted, style = MaterialTheme.typography.titleMedium)
            Text(if (m.updated > 0) "  ·  vu ${ago(m.updated)}" else "  ·  jamais vu",
                color = Muted, style = MaterialTheme.typography.bodyMedium)
        }
        if (m.history.isEmpty()) {
            Text("Rien regardé pour l'instant", Modifier.padding(start = ContentStart + 46.dp,
                top = 8.dp, bottom = 20.dp), color = Muted, style = MaterialTheme.typography.bodyMedium)
        } else {
            // getOrPut keeps one LazyListState per member id in the shared map, so each row's
            // horizontal scroll position is restored when it is composed again.
            val row = st.rows.getOrPut(m.id) { LazyListState() }
            LazyRow(state = row, contentPadding = PaddingValues(start = ContentStart, top = 12.dp, end = 48.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                itemsIndexed(m.history, key = { _, md -> md.key }) { j, media ->
                    // Pour une série : saison et épisode où en est le membre.
                    val sub = if (media.isTv) m.progress[media.key]?.let { "S${it.first}:É${it.second}" } else null
                    // Only the first card of the member picked as initialIndex is autofocused, and
                    // its key carries the prefix that the ready check looks for.
                    MediaCard(media, key = "community:${m.id}:${media.key}", autoFocus = autoFocus && j == 0,
                        onClick = { onOpen(media) }, onFocused = { st.focused = media }, label = sub)
                }
            }
        }
    }
}
