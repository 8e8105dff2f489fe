package fr.renvolin

/**
 * Bundles a media with its detail-screen data; runtime and logo may be null.
 */
data class Details(
    val media: Media,
    val genres: List<String>,
    val runtime: Int?,
    val seasons: List<Season>,
    val logo: String?,         // logo du film/série si disponible
)
