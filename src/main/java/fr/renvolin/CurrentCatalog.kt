/*
 * Holds the active catalog, possibly null, as Compose state that starts from Prefs.catalog.
 */
package fr.renvolin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object CurrentCatalog {
    var value: Catalog? by mutableStateOf(Prefs.catalog)
}
