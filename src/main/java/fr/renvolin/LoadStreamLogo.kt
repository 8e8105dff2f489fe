package fr.renvolin

/** Charge le logo du média via Tmdb. */
suspend fun loadStreamLogo(media: Media) {
    // This is only a suspending wrapper; all loading is done by Tmdb.loadLogo.
    Tmdb.loadLogo(media)
}
