package fr.renvolin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class MyListItemContent(
    private val items: List<Any?>,
    private val onOpen: (Media) -> Unit,
) {
    @Composable
    operator fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
    ) {
        // Throws ClassCastException if the item at p2 is not a Media.
        val item = items[p2] as Media
        // The string is prefixed "mylist:", and only index 0 passes true.
        MediaCard(item, "mylist:${item.key}", p2 == 0, { onOpen(item) }, modifier = Modifier.fillMaxWidth())
    }
}
