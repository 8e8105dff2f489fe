package fr.renvolin

import androidx.compose.runtime.MutableState

internal suspend fun checkAvailability(
    initial: Media,
    reachable: MutableState<Boolean>,
    details: MutableState<Details?>,
    media: MutableState<Media>,
) {
    val a = Server.check(initial.id, true)
    // With no result, only an unconfigured server still counts as reachable.
    reachable.value = when {
        a != null -> true
        !Server.configured -> true  // aucun serveur configuré : rien à vérifier
        else -> false               // serveur configuré mais injoignable
    }
    // Sans détails, le serveur peut donner le vrai nom du contenu :
    // on remplace le titre placeholder "#…" par ce vrai titre.
    val name = a?.title
    // Renames only before details arrive; a missing server year keeps the current year.
    if (a != null && name != null && details.value == null && media.value.title.startsWith("#")) {
        media.value = media.value.copy(title = name, year = a.year ?: media.value.year)
    }
}
