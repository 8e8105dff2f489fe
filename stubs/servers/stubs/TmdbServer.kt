/*
 * Stand-in for TMDB's API (unreachable here): the endpoints the app's Tmdb calls, answered from
 * the small data file it ships (stubs/servers/tmdb.json), really filtered, sorted, paged and
 * searched. Requests need the key it is started with, as api_key or a Bearer token (else 401).
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class TmdbServer(private val key: String = "cle-tmdb") : StubHttp() {
    private val db = JSONObject(File("stubs/servers/tmdb.json").readText())
    private val titles = db.getJSONArray("titles").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val people = db.getJSONArray("people").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun type(o: JSONObject) = o.getString("media_type")
    private fun date(o: JSONObject) = o.optString(if (type(o) == "movie") "release_date" else "first_air_date")
    private fun ints(o: JSONObject, name: String) = o.optJSONArray(name)?.let { a -> List(a.length()) { a.getInt(it) } }.orEmpty()

    /** "a|b" is OR, "a,b" is AND. */
    private fun matchesIds(spec: String?, have: List<Int>) = spec.isNullOrBlank() ||
        spec.split(',').all { part -> part.split('|').any { it.trim().toIntOrNull() in have } }

    /** The list form of a title: no private fields, with media_type. */
    private fun summary(o: JSONObject) = JSONObject(o.toString()).apply {
        listOf("providers", "seasons", "logos", "runtime", "episode_run_time").forEach { remove(it) }
    }

    /**
     * Pages hold five results here, or 20 for search/multi, whereas TMDB's discover pages hold 20
     * results.
     */
    private fun page(items: List<JSONObject>, q: Map<String, String>, size: Int = 5): JSONObject {
        val n = q["page"]?.toIntOrNull() ?: 1
        val shown = items.drop((n - 1) * size).take(size)
        return JSONObject().put("page", n).put("total_results", items.size)
            .put("total_pages", (items.size + size - 1) / size).put("results", JSONArray(shown))
    }

    private fun discover(t: String, q: Map<String, String>): JSONObject {
        val lte = q["primary_release_date.lte"] ?: q["first_air_date.lte"]
        // When with_watch_providers is given, only watch_region FR matches here, whereas TMDB
        // filters by whichever region is given.
        val list = titles.filter { o ->
            type(o) == t && matchesIds(q["with_genres"], ints(o, "genre_ids")) &&
                (q["with_watch_providers"] == null || q["watch_region"] == "FR" && matchesIds(q["with_watch_providers"], ints(o, "providers"))) &&
                (lte == null || date(o) <= lte) &&
                o.optInt("vote_count") >= (q["vote_count.gte"]?.toIntOrNull() ?: 0)
        }
        val sort = q["sort_by"] ?: "popularity.desc"
        val field = sort.substringBeforeLast('.')
        val sorted = when (field) {
            "primary_release_date", "first_air_date" -> list.sortedBy { date(it) }
            else -> list.sortedBy { it.optDouble(field, 0.0) }
        }
        return page(if (sort.endsWith(".desc")) sorted.reversed() else sorted, q).also { r ->
            val a = r.getJSONArray("results")
            r.put("results", JSONArray(List(a.length()) { summary(a.getJSONObject(it)).apply { remove("media_type") } }))
        }
    }

    private fun logos(o: JSONObject) = JSONObject().put("logos", o.optJSONArray("logos") ?: JSONArray())

    private fun details(o: JSONObject, q: Map<String, String>): JSONObject {
        val d = summary(o)
        d.remove("media_type")
        d.remove("genre_ids")
        val names = db.getJSONObject("genres")
        d.put("genres", JSONArray(ints(o, "genre_ids").map { JSONObject().put("id", it).put("name", names.optString("$it")) }))
        if (type(o) == "movie") d.put("runtime", o.optInt("runtime"))
        else {
            d.put("episode_run_time", o.optJSONArray("episode_run_time") ?: JSONArray())
            val s = o.optJSONArray("seasons") ?: JSONArray()
            d.put("seasons", JSONArray(List(s.length()) { i ->
                val season = s.getJSONObject(i)
                JSONObject().put("season_number", season.getInt("season_number")).put("name", season.optString("name"))
                    .put("episode_count", season.getJSONArray("episodes").length())
            }))
        }
        if ("images" in q["append_to_response"].orEmpty().split(',')) d.put("images", logos(o))
        return d
    }

    override fun handle(r: Req): Res {
        if (r.query["api_key"].let { it == null || it != key } && r.bearer != key) {
            return json(JSONObject().put("status_code", 7).put("status_message", "Invalid API key"), 401)
        }
        // Paths are accepted with or without the leading 3 segment here, whereas TMDB's own paths
        // need it.
        val p = r.path.dropWhile { it == "3" }
        fun title(t: String) = titles.firstOrNull { type(it) == t && it.getInt("id") == p.getOrNull(1)?.toIntOrNull() }
        val notFound = json(JSONObject().put("status_code", 34).put("status_message", "Not found"), 404)
        return when {
            p.size == 2 && p[0] == "discover" -> json(discover(p[1], r.query))
            p == listOf("search", "multi") -> {
                val q = r.query["query"].orEmpty().trim().lowercase()
                val hits = (titles + people).filter { o ->
                    q.isNotEmpty() && listOf("title", "original_title", "name", "original_name").any { o.optString(it).lowercase().contains(q) }
                }.sortedByDescending { it.optDouble("popularity") }
                json(page(hits.map { if (type(it) == "person") it else summary(it) }, r.query, 20))
            }
            p.size == 3 && p[0] in listOf("movie", "tv") && p[2] == "images" -> title(p[0])?.let { json(logos(it)) } ?: notFound
            p.size == 2 && p[0] in listOf("movie", "tv") -> title(p[0])?.let { json(details(it, r.query)) } ?: notFound
            p.size == 4 && p[0] == "tv" && p[2] == "season" -> {
                val seasons = title("tv")?.optJSONArray("seasons") ?: JSONArray()
                val s = List(seasons.length()) { seasons.getJSONObject(it) }.firstOrNull { it.getInt("season_number") == p[3].toIntOrNull() }
                // Only season_number and episodes come back here, a subset of TMDB's season
                // object.
                if (s == null) notFound else json(JSONObject().put("season_number", s.getInt("season_number")).put("episodes", s.getJSONArray("episodes")))
            }
            p.size == 3 && p[0] == "watch" && p[1] == "providers" -> json(JSONObject().put("results", JSONArray(
                List(db.getJSONArray("providers").length()) { db.getJSONArray("providers").getJSONObject(it) }
                    .filter { o -> o.getJSONArray("types").let { a -> List(a.length()) { a.getString(it) } }.contains(p[2]) }
                    .map { JSONObject(it.toString()).apply { remove("types") } }
            )))
            else -> notFound
        }
    }
}
