package fr.renvolin

import org.json.JSONObject

/**
 * Membre de la Communauté : historique partagé et reprise par clé de média (saison, épisode).
 * `updated` est un epoch en secondes.
 */
data class Member(
    val id: String,
    val name: String,
    val avatar: String,
    val me: Boolean,
    val updated: Long,
    val history: List<Media>,
    val progress: Map<String, Pair<Int, Int>>,
) {
    companion object {
        fun fromJson(o: JSONObject): Member {
            val p = o.optJSONObject("progress")
            return Member(
                id = o.getString("id"),
                name = o.optString("name"),
                avatar = o.optString("avatar"),
                me = o.optBoolean("me"),
                updated = o.optLong("updated"),
                history = o.optJSONArray("history")?.medias().orEmpty(),
                progress = p?.keys()?.asSequence()?.mapNotNull { k ->
                    p.optJSONArray(k)?.let { k to (it.optInt(0) to it.optInt(1)) }
                }?.toMap().orEmpty(),
            )
        }
    }
}
