/*
 * Talks to the server whose base URL comes from Prefs.server: it checks media availability, tests
 * a connection, prepares streams and builds HLS and player URLs. check keeps results in the
 * observable states map keyed by media id and allows at most six availability requests at once.
 * Failed checks return null and are not cached. prepare turns an HTTP 403 into a "refused" Prep
 * and rethrows any other HttpException.
 */
package fr.renvolin

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Interroge `/api/:id` pour savoir si un media est lisible ici. */
object Server {
    /** Six requêtes au plus en même temps. */
    private val sem = Semaphore(6)

    val base: String get() = Prefs.server
    val configured get() = base.isNotBlank()

    val states = mutableStateMapOf<Int, Availability>()

    suspend fun check(id: Int, force: Boolean = false): Availability? {
        if (!configured) return null
        // Without force, a cached entry is returned as-is; ids whose last check failed are absent,
        // so they are queried again.
        if (!force && id in states) return states[id]
        val r = try {
            sem.withPermit {
                val j = Net.getJson("$base/api/$id")
                // Blank or the literal text "null" gives an unknown type; any text containing
                // "movie" or "film" becomes "movie", and anything else becomes "tv". For example,
                // "Film" gives "movie" and "series" gives "tv".
                val t = j.optString("detectedType").lowercase()
                Availability(
                    available = j.optBoolean("available"),
                    type = if (t.isBlank() || t == "null") null
                           else if ("movie" in t || "film" in t) "movie" else "tv",
                    title = j.str("title"),
                    year = j.opt("year")?.toString()?.takeIf { it.isNotBlank() && it != "null" },
                    languages = j.optJSONArray("languages")
                        ?.let { a -> (0 until a.length()).map { a.optString(it).lowercase() } }
                        ?.filter { it.isNotBlank() } ?: emptyList()
                )
            }
        } catch (_: Throwable) { null }
        // Only successful results are stored.
        if (r != null) { states[id] = r }
        return r
    }

    /**
     * An unknown type matches any requested type.
     */
    fun matches(a: Availability, type: String) = a.available && (a.type == null || a.type == type)

    /** Teste la connexion à l'adresse donnée. */
    suspend fun ping(base: String): String = try {
        val j = Net.getJson("$base/api/550")
        // Only the presence of the "available" key is checked, not its value.
        if (j.has("available")) "Connexion OK : le serveur répond."
        else "Le serveur répond, mais pas au format attendu."
    } catch (e: Exception) {
        "Échec : ${e.message ?: e.javaClass.simpleName}"
    }

    @Throws(HttpException::class)
    suspend fun prepare(m: Media, season: Int, episode: Int): Prep = try {
        // A TV episode with id 10, season 2 and episode 3 gives "tv/10/2/3".
        val path = if (m.isTv) "tv/${m.id}/$season/$episode" else "${m.id}"
        val j = Net.getJson("$base/api/prepare/$path")
        val status = j.optString("status")
        Prep(
            status,
            j.str("step"),
            j.optInt("done"),
            j.optInt("total"),
            j.optDouble("available", 0.0),
            j.optDouble("duration", 0.0)
        )
    } catch (e: HttpException) {
        if (e.code == 403) Prep("refused", null, 0, 0) else throw e
    }

    fun hlsUrl(m: Media, season: Int, episode: Int): String =
        if (m.isTv) "$base/media/tv/${m.id}/s${season}e${episode}/index.m3u8"
        else "$base/media/${m.id}/index.m3u8"

    /** Page du lecteur, en autoplay. Pour une série, l'épisode suivant se lance seul. */
    fun playUrl(m: Media, season: Int?, episode: Int?, lang: String): String {
        // A missing season or episode defaults to 1. For example, a series with id 7, no season
        // and lang "fr" gives "$base/serie/7/1/1/fr?autoplay=1&autonext=1".
        val path = if (m.isTv) "/serie/${m.id}/${season ?: 1}/${episode ?: 1}"
                   else "/movie/${m.id}"
        val l = if (lang.isBlank()) "" else "/$lang"
        val auto = if (m.isTv) "autoplay=1&autonext=1" else "autoplay=1"
        return "$base$path$l?$auto"
    }
}
