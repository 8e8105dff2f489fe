package fr.renvolin

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

/**
 * Mémoire globale du focus : requesters indexés par une clé, la clé
 * courante à restaurer et un requester de repli `fallback`.
 */
object FocusMemory {
    val requesters = HashMap<String, FocusRequester>()
    var fallback: FocusRequester? = null
    var key: String? = null

    /** Restaure le focus : la carte sauvegardée d'abord, sinon le fallback. */
    fun restore(): Boolean {
        // The saved card is tried before the fallback. distinct avoids asking the same requester
        // twice, and a request that throws counts as a failure.
        listOfNotNull(key?.let { requesters[it] }, fallback).distinct().forEach { fr ->
            val ok = runCatching { fr.requestFocus(FocusDirection.Enter) }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }
}
