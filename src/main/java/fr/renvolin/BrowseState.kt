/*
 * Holds one Browse tab's shelves, error, focused card and scroll positions; only shelves, error
 * and focused are Compose state, so changing them triggers recomposition.
 */
package fr.renvolin

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.HashMap

class BrowseState {
    // Clé des rayons actuellement chargés.
    var loadedKey: String? = null
    var shelves by mutableStateOf<List<Shelf>>(emptyList())
    var error by mutableStateOf<String?>(null)
    val column = LazyListState()
    /**
     * Row scroll states by string key; a plain HashMap, so adding entries triggers no
     * recomposition.
     */
    val rows = HashMap<String, LazyListState>()
    var focused by mutableStateOf<Media?>(null)
}
