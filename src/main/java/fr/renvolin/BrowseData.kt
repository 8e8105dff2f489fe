package fr.renvolin

import java.util.HashMap

/**
 * État de Parcourir, conservé par onglet hors de l'écran.
 */
object BrowseData {
    private val tabs = HashMap<Tab, BrowseState>()
    /**
     * Creates a tab's state on first access, then returns that same instance.
     */
    fun of(t: Tab): BrowseState = tabs.getOrPut(t) { BrowseState() }
    fun reset() = tabs.clear()
}
