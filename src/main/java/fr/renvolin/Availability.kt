package fr.renvolin

/**
 * Disponibilité d'un média : dispo ou non, type, titre, année et langues.
 */
data class Availability(
    val available: Boolean,
    val type: String?,
    val title: String?,
    val year: String?,
    val languages: List<String>,
)
