/*
 * Holds a titled list of Media with three flags, top10, personal and resume, each defaulting to
 * false.
 */
package fr.renvolin

data class Shelf(
    val title: String,
    val items: List<Media>,
    val top10: Boolean = false,
    val personal: Boolean = false,
    val resume: Boolean = false,
)
