/*
 * Enumerates seven navigation tabs, each pairing a French label with an icon from the Material
 * defaults or from CineIcons.
 */
package fr.renvolin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Onglets de navigation. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each entry's ordinal and its position in Tab.entries, so Search comes
     * before Home.
     */
    Search("Recherche", Icons.Default.Search),
    Home("Accueil", Icons.Default.Home),
    Movies("Films", CineIcons.Movie),
    Series("Séries", CineIcons.Tv),
    MyList("Ma liste", Icons.Default.Add),
    Community("Communauté", CineIcons.Group),
    Settings("Réglages", Icons.Default.Settings),
}
