package fr.renvolin

/**
 * État de préparation d'un flux sur le serveur : "preparing" (étape, done/total), "ready" ou
 * "refused".
 */
data class Prep(
    val status: String,
    val step: String?,
    val done: Int,
    val total: Int,
    val available: Double = 0.0,
    val duration: Double = 0.0,
)
