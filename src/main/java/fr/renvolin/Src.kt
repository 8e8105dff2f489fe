/*
 * Groups a title, a path, an optional type, string parameters that default to empty, and a top10
 * flag.
 */
package fr.renvolin

internal data class Src(
    val title: String,
    val path: String,
    val type: String?,
    val params: Map<String, String> = emptyMap(),
    val top10: Boolean = false,
)
