package fr.renvolin

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Réglages et données locales de l'application (SharedPreferences).
 *
 * Historique, « Ma liste » et reprise sont des clés synchronisées : chaque changement local est
 * passé à [Account.push], et [applyRemote] applique les valeurs du compte.
 */
object Prefs {
    private const val HISTORY = "history"
    private const val MY_LIST = "mylist"
    private const val PROGRESS = "progress"

    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences("korneto", Context.MODE_PRIVATE)
    }

    private fun string(key: String) = sp.getString(key, "").orEmpty()
    private fun put(key: String, value: String) = sp.edit().putString(key, value).apply()

    /** Adresse du serveur, toujours sous sa forme normalisée. */
    var server: String
        get() = string("server")
        set(v) = put("server", normalize(v))
    var tmdbKey: String
        get() = string("tmdbKey")
        set(v) = put("tmdbKey", v.trim())
    /** Langue par défaut ; vide = « Auto ». */
    var lang: String
        get() = string("lang")
        set(v) = put("lang", v)
    var onlyAvailable: Boolean
        get() = sp.getBoolean("onlyAvailable", false)
        set(v) = sp.edit().putBoolean("onlyAvailable", v).apply()
    var token: String
        get() = string("token")
        set(v) = put("token", v)
    /** Identifiant du compte dont les données sont dans Prefs ; vide = aucun. */
    var user: String
        get() = string("user")
        set(v) = put("user", v)

    /** Catalogue choisi ; null tant qu'aucun n'a été choisi. */
    val catalog: Catalog?
        get() = sp.getString("catalog", null)?.let { runCatching { Catalog.fromJson(JSONObject(it)) }.getOrNull() }

    fun setCatalog(c: Catalog) = put("catalog", c.toJson().toString())

    /** « 192.168.1.20:8080/ » → « http://192.168.1.20:8080 » ; une adresse vide reste vide. */
    fun normalize(address: String): String {
        val a = address.trim()
        if (a.isEmpty()) return ""
        return (if ("://" in a) a else "http://$a").trimEnd('/')
    }

    // ---- Données synchronisées ----

    fun syncedKeys() = listOf(HISTORY, MY_LIST, PROGRESS)

    fun isSynced(key: String) = key in syncedKeys()

    /** Valeur JSON locale de la clé, ou null. */
    fun raw(key: String): Any? = sp.getString(key, null)?.let { JSONTokener(it).nextValue() }

    /** Valeur venue du compte : null ou JSON null efface la clé. Rien n'est renvoyé au compte. */
    fun applyRemote(key: String, value: Any?) {
        if (value == null || value == JSONObject.NULL) sp.edit().remove(key).apply() else put(key, value.toString())
    }

    private fun save(key: String, value: Any) {
        put(key, value.toString())
        Account.push(key, value)
    }

    private fun medias(key: String): List<Media> = (raw(key) as? JSONArray)?.medias().orEmpty()

    private fun saveMedias(key: String, list: List<Media>) = save(key, JSONArray(list.map { it.toJson() }))

    /** Historique, le plus récent d'abord, une entrée par titre. */
    fun history() = medias(HISTORY)

    fun addHistory(m: Media) = saveMedias(HISTORY, listOf(m) + history().filter { it.key != m.key })

    fun myList() = medias(MY_LIST)

    fun inMyList(m: Media) = myList().any { it.key == m.key }

    /** Ajoute ou retire le titre ; retourne le nouvel état. */
    fun toggleMyList(m: Media): Boolean {
        val list = myList()
        val add = list.none { it.key == m.key }
        saveMedias(MY_LIST, if (add) listOf(m) + list else list.filter { it.key != m.key })
        return add
    }

    /** Reprise par clé de média : [saison, épisode]. */
    fun setProgress(m: Media, season: Int, episode: Int) {
        val all = raw(PROGRESS) as? JSONObject ?: JSONObject()
        save(PROGRESS, all.put(m.key, JSONArray().put(season).put(episode)))
    }

    fun progress(m: Media): Pair<Int, Int>? =
        (raw(PROGRESS) as? JSONObject)?.optJSONArray(m.key)?.let { it.optInt(0) to it.optInt(1) }
}
