package fr.renvolin

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

/** Résultat de disposition : retire le FocusRequester de la mémoire quand l'effet est disposé. */
class RestoreFocusDisposable(
    private val key: String?,
    private val requester: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // Remove only if this requester is still registered; a newer requester under the same key
        // stays.
        if (key != null && FocusMemory.requesters[key] === requester) FocusMemory.requesters.remove(key)
        if (FocusMemory.fallback === requester) FocusMemory.fallback = null
    }
}
