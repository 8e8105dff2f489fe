package fr.renvolin

import org.json.JSONObject

/**
 * Une plateforme filtrable de Parcourir. Construite depuis TMDB : les plateformes
 * disponibles en France, dédupliquées par « service » (les variantes « avec publicité » /
 * « Premium » sont regroupées, les doublons fusionnés dans un même champ
 * with_watch_providers séparé par « | » = OU).
 */
data class Catalog(val id: Int, val name: String, val providers: String, val logo: String) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("providers", providers).put("logo", logo)

    /** Paramètres de requête (vide pour « Tout »). Gère aussi les ids
     *  fusionnés « a|b » (OU). */
    fun params(): Map<String, String> = if (providers.isBlank()) emptyMap() else mapOf(
        "with_watch_providers" to providers,
        "watch_region" to "FR",
        "with_watch_monetization_types" to "flatrate|free|ads",
    )

    companion object {
        val ALL = Catalog(0, "Tout", "", "")
        // Catalogue de repli quand la liste TMDB n'est pas disponible.
        val FALLBACK = listOf(ALL) + listOf(8 to "Netflix", 119 to "Prime Video", 337 to "Disney+")
            .map { (id, name) -> Catalog(id, name, id.toString(), "") }
        // The logo is optional and becomes an empty string when absent, as in the fallback
        // entries.
        fun fromJson(o: JSONObject) = Catalog(o.getInt("id"), o.getString("name"), o.getString("providers"), o.optString("logo"))

        // Ids de plateformes écartées du catalogue.
        private val STORES = setOf(2, 3, 10, 35, 58, 61, 2601, 2671)
        private val RENAME = mapOf(119 to "Prime Video", 337 to "Disney+", 350 to "Apple TV+", 531 to "Paramount+")
        // Suffixes de variante : « … with ads », « … standard/basic with ads », « … premium ».
        private val VARIANTE = Regex("""\s+((standard|basic)\s+)?with ads$|\s+premium$""", RegexOption.IGNORE_CASE)

        suspend fun platforms(): List<Catalog> {
            // Plateforme brute telle que renvoyée par TMDB.
            data class P(val id: Int, val name: String, val logo: String, val prio: Int)

            val all = LinkedHashMap<Int, P>()
            for (mt in listOf("movie", "tv")) {
                val arr = Tmdb.raw("/watch/providers/$mt", mapOf("watch_region" to "FR")).optJSONArray("results") ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Priorité propre à la France (display_priorities.FR), sinon display_priority.
                    val prio = o.optJSONObject("display_priorities")?.optInt("FR", -1)?.takeIf { it >= 0 } ?: o.optInt("display_priority", 999)
                    val id = o.getInt("provider_id")
                    // A provider listed for both movies and TV keeps its first position, and the
                    // TV entry's data wins.
                    all[id] = P(id, o.optString("provider_name").trim(), o.optString("logo_path"), prio)
                }
            }
            fun stem(n: String) = n.replace(VARIANTE, "")
            // Les noms sans suffixe de variante passent en premier, puis par priorité.
            val sorted = all.values.filter { it.id !in STORES && !it.name.endsWith("channel", ignoreCase = true) }
                .sortedWith(compareBy({ stem(it.name) != it.name }, { it.prio }))
            val by = HashMap<String, Catalog>(); val out = ArrayList<Catalog>()
            for (p in sorted) {
                val s = stem(p.name).lowercase()
                val ex = by[s]
                if (ex != null) {
                    // Replacing at the same index keeps the base entry's place in the order.
                    val i = out.indexOf(ex)
                    // For example, providers "8" plus a variant id 9 becomes "8|9", and the base
                    // id and logo stay.
                    val merged = ex.copy(providers = ex.providers + "|" + p.id)
                    out[i] = merged; by[s] = merged
                } else {
                    val c = Catalog(p.id, RENAME[p.id] ?: p.name, p.id.toString(), p.logo)
                    by[s] = c; out.add(c)
                }
            }
            // "Tout" always comes first, ahead of the merged platforms.
            return listOf(ALL) + out
        }
    }
}
