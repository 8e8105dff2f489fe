/*
 * Draws the lazy-grid cell at index as a full-width MediaCard for that Media, and sends a tap on
 * the card to onOpen with the same Media.
 */
package fr.renvolin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class SearchItemContent(
    private val items: List<Any?>,
    private val onOpen: (Media) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Throws ClassCastException if the item at index is not a Media.
        val item = items[index] as Media
        // Every cell passes false here, and the tag is "search:" followed by the item's key.
        MediaCard(item, "search:${item.key}", false, { onOpen(item) }, modifier = Modifier.fillMaxWidth())
    }
}
