package fr.renvolin

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.HashMap

/**
 * État de navigation de l'onglet Communauté, tenu hors de l'écran pour que la liste et
 * les positions de défilement survivent quand on quitte l'onglet puis qu'on y revient.
 */
object CommunityData {
    // null = pas encore chargé.
    var members by mutableStateOf<List<Member>?>(null)
    var error by mutableStateOf<String?>(null)
    // Carte focalisée, conservée aussi.
    var focused by mutableStateOf<Media?>(null)
    /**
     * Vertical scroll position, kept across every visit to the tab.
     */
    val column = LazyListState()
    /**
     * Horizontal scroll state for each row, looked up by a string key.
     */
    val rows = HashMap<String, LazyListState>()
}
