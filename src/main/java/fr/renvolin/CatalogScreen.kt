/*
 * Composable catalogue picker that loads the platform list once, shows a loading notice until it
 * arrives, then shows the entries as a 7-column grid of focusable cards. Choosing a card calls
 * onPick. The list is held in remembered state and filled by a LaunchedEffect keyed on Unit, so
 * the load runs only on first composition. A failed load, or a list with fewer than two entries,
 * is replaced by Catalog.FALLBACK. Initial focus goes to the card matching current, or else to the
 * first card.
 */
package fr.renvolin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil3.compose.AsyncImage

/** Catalogue : logos des plateformes dans une grille de 7 colonnes. La carte "TOUT"
 *  correspond à Catalog.ALL. */
@Composable
fun CatalogScreen(current: Catalog?, onPick: (Catalog) -> Unit) {
    // Null means "not loaded yet" and selects the Notice branch below; it becomes non-null exactly
    // once, when the effect finishes.
    var plats by remember { mutableStateOf<List<Catalog>?>(null) }
    LaunchedEffect(Unit) {
        // runCatching turns any exception from Catalog.platforms() into null, so a failed load
        // reaches the fallback instead of ending the effect.
        val p = runCatching { Catalog.platforms() }.getOrNull()
        // A list of size 0 or 1 is rejected and FALLBACK is used; a list of 2 or more is kept as
        // is.
        plats = if (p != null && p.size > 1) p else Catalog.FALLBACK
    }

    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFF262626), Bg), radius = 1400f))) {
        Column(
            Modifier.fillMaxSize().padding(top = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Quel catalogue veux-tu parcourir ?", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)

            // Local copy so the null check smart-casts; plats is a delegated var and cannot be
            // smart-cast itself.
            val items = plats
            if (items != null) {
                // indexOfFirst returns -1 when current is null or its id is not in the list;
                // coerceAtLeast(0) turns that -1 into 0, so the first card gets focus.
                val start = items.indexOfFirst { it.id == (current?.id) }.coerceAtLeast(0)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(7),
                    modifier = Modifier.width(900.dp).weight(1f),
                    contentPadding = PaddingValues(top = 26.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Compose requires item keys in a lazy grid to be unique, so two entries
                    // sharing an id would make this grid fail.
                    itemsIndexed(items, key = { _, c -> c.id }) { idx, item ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Only the card at index start gets autoFocus; the "catalog:" prefix
                            // on the id keeps these card keys apart from other screens' cards.
                            FocusCard("catalog:${item.id}", autoFocus = idx == start, onClick = { onPick(item) },
                                modifier = Modifier.size(88.dp)) {
                                // Card content is chosen in order: the ALL entry gets a drawn
                                // "TOUT" tile, then a non-blank logo is loaded as an image, and
                                // otherwise the name is shown as text.
                                if (item.id == Catalog.ALL.id) {
                                    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(0xFF3A3A3A), Color(0xFF0B0B0B)))))
                                    Text("TOUT", Modifier.align(Alignment.Center), color = Color.White,
                                        fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
                                } else if (item.logo.isNotBlank()) {
                                    AsyncImage(model = Tmdb.img(item.logo, "w154"), contentDescription = item.name,
                                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                } else {
                                    Text(item.name, Modifier.align(Alignment.Center).padding(6.dp), color = Color.White,
                                        fontSize = 14.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                                }
                            }
                            // Caption under each card, cut to one ellipsized line so that long
                            // names keep every row the same height.
                            Text(item.name, color = Muted, fontSize = 12.sp, textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                        }
                    }
                }
            } else {
                Notice("Chargement des plateformes…", Modifier.padding(top = 40.dp))
            }

            // Footer text depends only on whether a catalogue was already chosen.
            Text(
                if (current != null) "Retour : garder ${current.name}" else "Modifiable ensuite dans Réglages",
                color = Muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 12.dp),
            )
        }
    }
}
