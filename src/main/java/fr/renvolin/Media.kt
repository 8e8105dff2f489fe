/*
 * Data model for a film or series, with a JSON round-trip; App passes toJson() as a string extra
 * to StreamActivity.
 */
package fr.renvolin

import org.json.JSONException
import org.json.JSONObject

/** Modèles de données de l'application. */

data class Media(
    val id: Int,
    val type: String,           // "tv" pour une série
    val title: String,
    val year: String = "",
    val overview: String = "",
    val poster: String? = null,
    val backdrop: String? = null,
    val rating: Double = 0.0,
) {
    /**
     * Type and id are joined with no separator: a "tv" item with id 42 gives "tv42". A film and a
     * series sharing an id therefore get different keys.
     */
    val key: String get() = "$type$id"
    val isTv: Boolean get() = type == "tv"

    /**
     * Missing images are written as JSONObject.NULL, so both keys are always present in the
     * output.
     */
    fun toJson() = JSONObject()
        .put("id", id).put("type", type).put("title", title).put("year", year)
        .put("overview", overview)
        .put("poster", poster ?: JSONObject.NULL)
        .put("backdrop", backdrop ?: JSONObject.NULL)
        .put("rating", rating)

    companion object {
        // Only id and type are required: getInt and getString throw JSONException when they are
        // missing. The other fields fall back to defaults, for example "" for title and 0.0 for
        // rating.
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = Media(
            id = o.getInt("id"), type = o.getString("type"),
            title = o.optString("title"), year = o.optString("year"),
            overview = o.optString("overview"),
            poster = o.str("poster"), backdrop = o.str("backdrop"),
            rating = o.optDouble("rating", 0.0),
        )
    }
}
