package fr.renvolin

/** Une saison d'une série télé. */
data class Season(val number: Int, val name: String, val episodeCount: Int)
