/*
 * Shows one browse tab as a billboard of the focused title above a vertical list of horizontal
 * rows. Each row is filled from a TMDB /discover/ request chosen per tab. On Home, personal rows
 * read from Prefs come first. The BrowseState from BrowseData.of(tab) holds the loaded shelves,
 * the load key, the error, the focused title and every scroll state, so a return to the tab
 * restores both data and position. A reload happens only when the TMDB key or the catalog changes,
 * or when the previous load failed.
 */
package fr.renvolin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import java.time.LocalDate

/**
 * Computed once when the file is initialised, so it is fixed for the life of the process. It is
 * the upper date bound that keeps unreleased titles out of the "new" rows.
 */
private val TODAY = LocalDate.now().toString()
private val NEW_M = mapOf("sort_by" to "primary_release_date.desc", "primary_release_date.lte" to TODAY, "vote_count.gte" to "20")
private val NEW_T = mapOf("sort_by" to "first_air_date.desc", "first_air_date.lte" to TODAY, "vote_count.gte" to "20")
private val ACCL = mapOf("sort_by" to "vote_average.desc", "vote_count.gte" to "500")

/**
 * Extra entries sit to the right of the map plus, so they override the default with the same key:
 * NEW_M replaces popularity.desc with primary_release_date.desc.
 */
private fun disc(t: String, type: String, extra: Map<String, String> = emptyMap(), top10: Boolean = false) =
    Src(t, "/discover/$type", type, mapOf("sort_by" to "popularity.desc") + extra, top10)

private fun movieGenre(t: String, id: Int) = disc(t, "movie", mapOf("with_genres" to id.toString()))
private fun tvGenre(t: String, id: Int) = disc(t, "tv", mapOf("with_genres" to id.toString()))

// Rangées /discover/ du catalogue TMDB affichées pour chaque onglet.
private fun sources(tab: Tab): List<Src> = when (tab) {
    // The popular rows ask for page 2 because the top-10 row uses the same popularity sort on the
    // default first page, so the two rows would otherwise start with the same titles.
    Tab.Movies -> listOf(
        disc("Top 10 des films", "movie", top10 = true),
        disc("Films populaires", "movie", mapOf("page" to "2")),
        disc("Nouveautés", "movie", NEW_M),
        disc("Films acclamés par la critique", "movie", ACCL),
        movieGenre("Action", 28), movieGenre("Comédies", 35), movieGenre("Science-fiction", 878),
        movieGenre("Thrillers", 53), movieGenre("Horreur", 27), movieGenre("Animation", 16), movieGenre("Drames", 18),
    )
    Tab.Series -> listOf(
        disc("Top 10 des séries", "tv", top10 = true),
        disc("Séries populaires", "tv", mapOf("page" to "2")),
        disc("Nouveautés", "tv", NEW_T),
        disc("Séries acclamées par la critique", "tv", ACCL),
        tvGenre("Action et aventure", 10759), tvGenre("Séries policières", 80), tvGenre("Comédies", 35),
        tvGenre("Science-fiction et fantastique", 10765), tvGenre("Drames", 18), tvGenre("Animation", 16),
    )
    else -> listOf(
        disc("Top 10 des films", "movie", top10 = true),
        disc("Séries populaires", "tv", mapOf("page" to "2")),
        disc("Films populaires", "movie", mapOf("page" to "2")),
        disc("Top 10 des séries", "tv", top10 = true),
        disc("Nouveaux films", "movie", NEW_M),
        disc("Nouvelles séries", "tv", NEW_T),
        disc("Séries acclamées par la critique", "tv", ACCL),
        disc("Films acclamés par la critique", "movie", ACCL),
    )
}

/**
 * Personal rows come first, then the loaded TMDB shelves. Row and card keys are prefixed with the
 * tab name.
 */
@Composable
fun BrowseScreen(tab: Tab, onOpen: (Media) -> Unit) {
    val st = BrowseData.of(tab)

    // Rangées personnelles (Accueil). Si vides, la rangée n'apparaît pas.
    val personal = remember {
        // remember has no key, so this Prefs snapshot is taken on first composition and is not
        // refreshed while the screen stays composed.
        if (tab != Tab.Home) emptyList() else listOf(
            Shelf("Reprendre la lecture", Prefs.history(), resume = true, personal = true),
            Shelf("Ma liste", Prefs.myList(), resume = true),
        ).filter { it.items.isNotEmpty() }
    }
    // Réglage «n'afficher que les titres disponibles» — transmis à ShelfRow.
    val onlyAvail = remember { Prefs.onlyAvailable }

    // Keyed on tab, so switching tabs cancels a running load and starts the new tab's load.
    LaunchedEffect(tab) {
        val catalog = CurrentCatalog.value // source LUE une fois → pas de reboucle
        // A null catalog gives a key ending in "|null". Any change to the TMDB key or the catalog
        // id breaks the match below and forces a fetch.
        val key = Prefs.tmdbKey + "|" + catalog?.id
        if (!Tmdb.enabled || st.loadedKey == key) return@LaunchedEffect
        // coroutineScope returns only after every async row finishes, so all shelves are published
        // together.
        val loaded = coroutineScope {
            sources(tab).map { src ->
                async {
                    // Each row catches its own failure as an empty list, so one failed request
                    // drops only that row.
                    val items = runCatching {
                        Tmdb.list(src.path, src.type, src.params + (catalog?.params() ?: emptyMap()))
                    }.getOrElse { emptyList() }
                    // Top-10 rows keep the first 10 results, and the flag is passed on so ShelfRow
                    // draws ranked cards.
                    Shelf(src.title, if (src.top10) items.take(10) else items, src.top10)
                }
            }.awaitAll()
        }.filter { it.items.isNotEmpty() }
        st.shelves = loaded
        // Marked once the rows are in, so a load cancelled by leaving the tab runs again on return.
        // It is cleared below if every row came back empty.
        st.loadedKey = key
        // An error is set only when every row is empty. Partial results are shown without one.
        st.error = if (loaded.isEmpty()) {
            st.loadedKey = null // permet un nouvel essai au prochain passage à l'écran
            "Impossible de charger le catalogue TMDB : vérifie la clé dans Réglages et la connexion internet."
        } else null
    }

    val rows = personal + st.shelves
    // Before anything is focused, the billboard shows the first item of the first row.
    val billboard = st.focused ?: rows.firstOrNull()?.items?.firstOrNull()
    Box(Modifier.fillMaxSize()) {
        Backdrop(billboard?.backdrop)
        Column(Modifier.fillMaxSize()) {
            Billboard(
                billboard,
                Modifier.padding(start = ContentStart, top = 36.dp, end = 48.dp).fillMaxWidth(0.5f).height(236.dp),
            )
            // The notices are checked in order: a missing key first, then a stored error, then the
            // loading text while no shelves exist yet.
            when {
                !Tmdb.enabled -> Notice("Ajoute une clé TMDB dans Réglages pour afficher le catalogue : affiches, tendances, recherche.")
                st.error != null -> Notice(st.error!!)
                st.shelves.isEmpty() -> Notice("Chargement…")
            }
            // Une colonne de rangées horizontales qui défile verticalement, comme
            // une page d'accueil de chaîne/plateforme. L'état de la colonne est
            // conservé : on revient exactement là où on en était après une fiche.
            LazyColumn(
                state = st.column,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(top = 8.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Titles are the LazyColumn keys and also the keys of st.rows, so each row title
                // must be unique within a tab.
                itemsIndexed(rows, key = { _, r -> r.title }) { index, row ->
                    ShelfRow(row, tab.name + ":", st, filter = onlyAvail && !row.personal, autoFocus = index == 0, onOpen)
                }
            }
        }
    }
}

@Composable
private fun ShelfRow(
    shelf: Shelf, keyPrefix: String, st: BrowseState, filter: Boolean,
    autoFocus: Boolean, onOpen: (Media) -> Unit,
) {
    // Réglage «titres disponibles uniquement» : on masque ce que le serveur
    // maison marque indisponible (ou d'un autre type) — sans relancer
    // aucune requête : la liste est filtrée en mémoire.
    val items = if (filter) shelf.items.filter {
        // A title missing from Server.states is kept. Only titles the server knows and that fail
        // Server.matches for their type are hidden.
        val a = Server.states[it.id]
        a == null || Server.matches(a, it.type)
    } else shelf.items
    // A row emptied by the filter is skipped before any scroll state is created for it.
    if (items.isEmpty()) return
    // Each row's scroll state is stored per title in BrowseState, so the row reopens at the same
    // position.
    val state = st.rows.getOrPut(shelf.title) { LazyListState() }
    Column {
        Text(shelf.title, color = Color.White, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(start = ContentStart))
        LazyRow(
            state = state,
            contentPadding = PaddingValues(start = ContentStart, end = 48.dp, top = 12.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(if (shelf.top10) 4.dp else 12.dp),
        ) {
            itemsIndexed(items, key = { _, m -> m.key }) { index, media ->
                val k = keyPrefix + shelf.title + ":" + media.key
                if (shelf.top10) {
                    // The rank shown is 1-based: the first card gets 1.
                    Top10Card(index + 1, media, k, autoFocus = autoFocus && index == 0,
                        onClick = { onOpen(media) }, onFocused = { st.focused = media })
                } else {
                    // Only TV titles in resume rows get a progress label. A pair (2, 5) gives
                    // "S2:É5", and null shows no label.
                    val progress = if (shelf.resume && media.isTv) Prefs.progress(media) else null
                    MediaCard(media, k, autoFocus = autoFocus && index == 0,
                        onClick = { onOpen(media) }, onFocused = { st.focused = media },
                        label = progress?.let { "S${it.first}:É${it.second}" })
                }
            }
        }
    }
}
