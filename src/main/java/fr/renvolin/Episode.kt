/*
 * One episode's number, name, overview, optional still and optional runtime.
 */
package fr.renvolin

data class Episode(
    val number: Int,
    val name: String,
    val overview: String,
    val still: String?,
    val runtime: Int?,
)
