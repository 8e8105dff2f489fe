/*
 * Wraps calls to the TMDB REST API. The private get builds the query string and authentication
 * from Prefs.tmdbKey, and Net.getJson fetches the JSON. list, search, details and season turn that
 * JSON into Media, Details, Season and Episode values through parse. Logo paths are cached in the
 * observable logos map, which both details and loadLogo fill, and pickLogo chooses which logo to
 * keep.
 */
package fr.renvolin

import androidx.compose.runtime.mutableStateMapOf
import java.net.URLEncoder
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object Tmdb {

    /** Adresse de l'API ; la propriété système `tmdb.api` la remplace (tests, lanceur). */
    private val API get() = System.getProperty("tmdb.api", "https://api.themoviedb.org/3")

    /**
     * Returns null when path is null; size is placed directly before the path, so img("/a.jpg",
     * "w500") gives ".../t/p/w500/a.jpg".
     */
    fun img(path: String?, size: String) =
        path?.let { "https://image.tmdb.org/t/p/$size$it" }

    val enabled: Boolean get() = Prefs.tmdbKey.isNotBlank()

    private suspend fun get(path: String, params: Map<String, String> = emptyMap()): JSONObject {
        val key = Prefs.tmdbKey.trim()
        // The token goes in a Bearer header; any other key is sent as the api_key query parameter
        // instead.
        val v4 = key.startsWith("eyJ")   // Read Access Token v4 vs ancienne clé v3
        val p = mutableMapOf("language" to "fr-FR", "region" to "FR")
        // Caller params are added after the defaults, so a caller can override language or region.
        p.putAll(params)
        if (!v4) p["api_key"] = key
        // Only values are URL-encoded and keys are inserted as they are, so a query of "a b"
        // becomes "query=a+b".
        val qs = p.entries.joinToString("&") {
            it.key + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val headers = if (v4) mapOf("Authorization" to "Bearer $key") else emptyMap()
        return Net.getJson("$API$path?$qs", headers)
    }

    suspend fun raw(path: String, params: Map<String, String> = emptyMap()) =
        get(path, params)

    suspend fun list(path: String, type: String? = null, params: Map<String, String> = emptyMap()): List<Media> {
        // A response without a results array yields an empty list, and any entry that parse
        // rejects is skipped.
        val arr = get(path, params).optJSONArray("results") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) parse(arr.getJSONObject(i), type)?.let { add(it) }
        }
    }

    suspend fun search(query: String) =
        list("/search/multi", params = mapOf("query" to query, "include_adult" to "false"))

    private fun parse(o: JSONObject, fallbackType: String?): Media? {
        // The object's own media_type wins, and fallbackType is used only when it is missing or
        // blank. Any type other than movie or tv makes the entry return null.
        val type = o.optString("media_type").ifBlank { fallbackType } ?: return null
        if (type != "movie" && type != "tv") return null
        val isMovie = type == "movie"
        val title = o.optString(if (isMovie) "title" else "name")
            .ifBlank { o.optString(if (isMovie) "original_title" else "original_name") }
        // getInt throws when id is missing. year keeps the first four characters of the date, so
        // "2021-05-14" gives "2021", and a missing date gives "".
        return Media(
            id = o.getInt("id"),
            type = type,
            title = title,
            year = o.optString(if (isMovie) "release_date" else "first_air_date").take(4),
            overview = o.optString("overview"),
            poster = o.str("poster_path"),
            backdrop = o.str("backdrop_path"),
            rating = o.optDouble("vote_average", 0.0)
        )
    }

    suspend fun details(type: String, id: Int): Details {
        val json = get("/$type/$id", mapOf(
            "append_to_response" to "images",
            "include_image_language" to "fr,en,null"
        ))
        // A details response carries no media_type, so the type argument decides, and an
        // unsupported type throws.
        val media = parse(json, type) ?: error("type inconnu")
        val genres = json.optJSONArray("genres")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it).optString("name") }
        }.orEmpty()
        // A series uses the first value of episode_run_time, and a zero or absent runtime becomes
        // null.
        val runtime = when (type) {
            "movie" -> json.optInt("runtime").takeIf { it > 0 }
            else -> json.optJSONArray("episode_run_time")?.optInt(0)?.takeIf { it > 0 }
        }
        // Seasons numbered 0, including those whose number is missing, are dropped.
        val seasons = json.optJSONArray("seasons")?.let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }
                .map { Season(it.optInt("season_number"), it.optString("name"), it.optInt("episode_count")) }
        }.orEmpty().filter { it.number > 0 }
        val logo = pickLogo(json.optJSONObject("images"))
        // "" records that no logo exists, so a later loadLogo for this media returns early.
        logos[media.key] = logo ?: ""
        return Details(media, genres, runtime, seasons, logo)
    }

    /**
     * Episodes keep the order of the response, and a runtime of zero or none becomes null.
     */
    suspend fun season(id: Int, number: Int): List<Episode> {
        val arr = get("/tv/$id/season/$number").optJSONArray("episodes") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            Episode(
                it.optInt("episode_number"), it.optString("name"), it.optString("overview"),
                it.str("still_path"), it.optInt("runtime").takeIf { n -> n > 0 }
            )
        }
    }

    /** Chemin du logo TMDB par clé de média ; chaîne vide si aucun logo n'a été trouvé. */
    val logos = mutableStateMapOf<String, String>()

    suspend fun loadLogo(m: Media) {
        // Keys holding "" count as already loaded, and failed requests are stored as "" below, so
        // each media is fetched at most once per run. A cancelled load stores nothing.
        if (!enabled || logos.containsKey(m.key)) return
        val logo = runCatching {
            pickLogo(get("/${m.type}/${m.id}/images",
                mapOf("include_image_language" to "fr,en,null")))
        }.getOrNull()
        // runCatching also swallows cancellation, so this check rethrows it before anything is
        // stored.
        currentCoroutineContext().ensureActive()
        logos[m.key] = logo ?: ""
    }

    /**
     * Returns null when there is no images object, no logos array, or no logos at all. Otherwise
     * it returns the file_path of the first French logo, else the first English one, else the
     * first of any language.
     */
    private fun pickLogo(images: JSONObject?): String? {
        val arr = images?.optJSONArray("logos") ?: return null
        val list = (0 until arr.length()).map { arr.getJSONObject(it) }
        val pick = list.firstOrNull { it.optString("iso_639_1") == "fr" }
            ?: list.firstOrNull { it.optString("iso_639_1") == "en" }
            ?: list.firstOrNull()
        return pick?.str("file_path")
    }
}
