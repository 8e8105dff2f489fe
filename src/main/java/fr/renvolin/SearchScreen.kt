/*
 * Builds two TV screens: a search screen and a grid of saved items. The search screen keeps its
 * text in SearchData.query. The on-screen keyboard edits that text. A LaunchedEffect keyed on the
 * text loads either trending titles or search results back into SearchData, and the grid on the
 * right shows them. A query made only of digits makes no network call and instead offers buttons
 * that open that TMDB ID as a movie or a series. MyListScreen reads Prefs.myList once and shows it
 * in a similar grid.
 */
package fr.renvolin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Keyboard characters: 36 in all, split by chunked(6) into six rows of six keys, starting with
 * "a".
 */
private const val KEYS = "abcdefghijklmnopqrstuvwxyz1234567890"

/** Recherche : clavier virtuel à gauche, résultats (ou tendances) à droite. */
@Composable
fun SearchScreen(onOpen: (Media) -> Unit) {
    val query = SearchData.query

    // Keyed on query, so each keystroke cancels the running block, including its delay or network
    // call, and starts a new one.
    LaunchedEffect(query) {
        // Without TMDB, nothing is fetched, and trending and results keep whatever they already
        // hold.
        if (!Tmdb.enabled) return@LaunchedEffect
        val q = query.trim()
        if (q.isEmpty()) {
            // Trending is fetched once and then kept in SearchData. If the fetch fails, it stays
            // empty, so the next blank query tries again.
            if (SearchData.trending.isNotEmpty()) return@LaunchedEffect
            SearchData.trending = runCatching {
                // The popularity sort is added after the current catalog's params, and both
                // discover calls use the same map.
                val p = (CurrentCatalog.value?.params().orEmpty()) + ("sort_by" to "popularity.desc")
                val movies = Tmdb.list("/discover/movie", "movie", p)
                // The merge below alternates the two lists. For example, movies [m0,m1,m2] and tv
                // [t0] give m0,t0,m1,m2, while movies [m0] and tv [t0,t1,t2] give m0,t0 followed
                // by drop(1), that is t1,t2.
                val tv = Tmdb.list("/discover/tv", "tv", p)
                // alternance film/série
                movies.flatMapIndexed { i, m -> listOfNotNull(m, tv.getOrNull(i)) } + tv.drop(movies.size)
            }.getOrDefault(emptyList())
        } else {
            // searched is set even when the search failed, so the same text is not retried until
            // the query changes. A search cancelled by a newer query sets nothing.
            if (q == SearchData.searched) return@LaunchedEffect
            // A digits-only query is treated as an ID and makes no title search, so results and
            // searched are left as they were.
            if (q.all(Char::isDigit)) return@LaunchedEffect // recherche par ID : pas d'appel
            // If another key arrives within 400 ms, the effect is cancelled here, before
            // Tmdb.search runs.
            delay(400) // attend la fin de la saisie
            val found = runCatching { Tmdb.search(q) }
            // Throws if query changed while the search ran, so stale results never overwrite those
            // of a newer query.
            ensureActive()
            SearchData.results = found.getOrDefault(emptyList())
            SearchData.searched = q
        }
    }

    // A whitespace-only query counts as blank, so trending is shown rather than results.
    val shown = if (query.isBlank()) SearchData.trending else SearchData.results
    // For example, "603" is an ID query, "60 3" is not because a space is not a digit, and "" is
    // not because it is blank.
    val isIdQuery = query.isNotBlank() && query.all(Char::isDigit)

    Row(
        Modifier.fillMaxSize().padding(start = ContentStart, top = 40.dp, end = 32.dp),
        horizontalArrangement = Arrangement.Start,
    ) {
        // ---- Clavier virtuel ----
        Column(Modifier.width(316.dp)) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Card2, RoundedCornerShape(4.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Search, null, Modifier.size(22.dp), Muted)
                Spacer(Modifier.width(10.dp))
                // The placeholder appears only for an exactly empty query, so typed spaces show as
                // blank white text.
                Text(
                    text = query.ifEmpty { "Titre, ou ID TMDB" },
                    color = if (query.isEmpty()) Muted else Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Each key edits SearchData.query, which is the key of the effect above, so every edit
            // schedules a new fetch.
            Keyboard(
                onKey = { SearchData.query = SearchData.query + it },
                onDelete = { SearchData.query = SearchData.query.dropLast(1) },
                onClear = { SearchData.query = "" },
            )

            if (isIdQuery) {
                Spacer(Modifier.height(20.dp))
                Text("Ouvrir l'ID TMDB $query", color = Muted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                // Digit strings beyond Int range give null, and then no button is offered. For
                // example, "99999999999" opens nothing.
                val id = query.toIntOrNull()
                // Both buttons pass the same id and the same "#id" text, and only the media type
                // string differs.
                if (id != null) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    NButton("Film", CineIcons.Movie, onClick = { onOpen(Media(id, "movie", "#$id")) })
                    NButton("Série", CineIcons.Tv, onClick = { onOpen(Media(id, "tv", "#$id")) })
                }
            }
        }

        Spacer(Modifier.width(32.dp))

        // ---- Résultats / tendances ----
        Column(Modifier.weight(1f)) {
            // The missing-key message takes priority over every other case, even for a blank
            // query.
            Text(
                text = when {
                    !Tmdb.enabled -> "Recherche par titre indisponible sans clé TMDB : tape un ID TMDB."
                    query.isBlank() -> "Recherches populaires"
                    isIdQuery -> "Ouvre l'ID avec les boutons à gauche"
                    else -> "Résultats pour « $query »"
                },
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            LazyVerticalGrid(
                columns = GridCells.Adaptive(172.dp),
                contentPadding = PaddingValues(top = 14.dp, end = 16.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The lazy grid needs every m.key in shown to be distinct. Each cell is built from
                // the whole list and its index.
                itemsIndexed(shown, key = { _, m -> m.key }) { i, _ -> SearchItemContent(shown, onOpen)(this, i) }
            }
        }
    }
}

@Composable
private fun Keyboard(onKey: (String) -> Unit, onDelete: () -> Unit, onClear: () -> Unit) {
    // Attached below to the first letter key, so that key is the focus target given to
    // RestoreFocus.
    val focus = remember { FocusRequester() }
    RestoreFocus(focus, null, true)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Action row
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The three action keys share the row width equally through weight(1f).
            Key("Espace", Modifier.weight(1f)) { onKey(" ") }
            Key(label = null, vector = CineIcons.Backspace, modifier = Modifier.weight(1f), onClick = onDelete)
            Key("Effacer", Modifier.weight(1f), onClick = onClear)
        }
        // 36 characters in rows of 6 give six rows. Only row 0, index 0 gets the focus requester.
        KEYS.chunked(6).forEachIndexed { rowIndex, rowKeys ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                rowKeys.forEachIndexed { i, ch ->
                    val m = if (rowIndex == 0 && i == 0) Modifier.focusRequester(focus) else Modifier
                    // The key shows the uppercase letter but sends the lowercase character, and
                    // digits are unchanged.
                    Key(ch.uppercase(), m.weight(1f)) { onKey(ch.toString()) }
                }
            }
        }
    }
}

@Composable
private fun Key(
    label: String?,
    modifier: Modifier,
    vector: ImageVector? = null,
    onClick: () -> Unit,
) {
    // A focused key turns white with black content and does not grow, because focusedScale is 1.
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(3.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = Color.White.copy(alpha = 0.85f),
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        // An icon takes precedence over the label. With neither, the key shows an empty text.
        if (vector != null) {
            Icon(
                vector,
                "Effacer un caractère",
                Modifier.align(Alignment.Center).size(22.dp),
            )
        } else {
            Text(
                label.orEmpty(),
                Modifier.align(Alignment.Center),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/** Grille des favoris. */
@Composable
fun MyListScreen(onOpen: (Media) -> Unit) {
    // Read once while this screen stays composed, so list changes show only after the screen
    // leaves and re-enters composition.
    val items = remember { Prefs.myList() }
    Column(
        Modifier.fillMaxSize().padding(start = ContentStart, top = 40.dp, end = 40.dp)
    ) {
        Text(
            "Ma liste",
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        // The hint is shown above the grid, which still composes with zero items.
        if (items.isEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Ajoute des films et des séries avec le bouton « Ma liste » de leur fiche.",
                color = Muted,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(220.dp),
            contentPadding = PaddingValues(top = 18.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // As in the search grid, each m.key in items must be unique.
            itemsIndexed(items, key = { _, m -> m.key }) { i, _ -> MyListItemContent(items, onOpen)(this, i) }
        }
    }
}
