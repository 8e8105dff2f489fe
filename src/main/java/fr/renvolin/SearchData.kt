package fr.renvolin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Données de recherche + tendances, gardées en mémoire vive entre les
 *  navigations. */
object SearchData {
    /**
     * Compose state, so screens reading these fields recompose when a search updates them.
     */
    var query by mutableStateOf("")
    var results by mutableStateOf(emptyList<Media>())
    var trending by mutableStateOf(emptyList<Media>())

    /** La requête dont les résultats sont dans [results]. */
    var searched: String? = null
}
