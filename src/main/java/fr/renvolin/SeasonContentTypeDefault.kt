package fr.renvolin

/** Type de contenu par défaut des saisons : aucun. */
object SeasonContentTypeDefault : Function1<Season, Any?> {

    /**
     * Returning null gives every season the same content type.
     */
    override fun invoke(season: Season): Any? {
        return null
    }

}
