package fr.renvolin

/** Type de contenu par défaut des épisodes : aucun. */
object EpisodeContentTypeDefault : Function1<Episode, Any?> {

    /**
     * Returning null gives every episode the same content type.
     */
    override fun invoke(episode: Episode): Any? {
        return null
    }

}
