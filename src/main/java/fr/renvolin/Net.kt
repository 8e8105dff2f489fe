package fr.renvolin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Requêtes HTTP JSON, hors du thread principal. */
object Net {
    suspend fun getJson(url: String, headers: Map<String, String> = emptyMap()): JSONObject =
        request("GET", url, headers, null)

    suspend fun postJson(url: String, body: JSONObject): JSONObject = request("POST", url, emptyMap(), body)

    private suspend fun request(method: String, url: String, headers: Map<String, String>, body: JSONObject?) =
        withContext(Dispatchers.IO) {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                c.requestMethod = method
                c.connectTimeout = 10_000
                c.readTimeout = 20_000
                headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
                // Le jeton du compte ne part que vers le serveur de l'utilisateur, jamais vers TMDB.
                if (Server.configured && url.startsWith(Server.base + "/") && Prefs.token.isNotBlank()) {
                    c.setRequestProperty("Authorization", "Bearer ${Prefs.token}")
                }
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = c.responseCode
                val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Le texte d'erreur du serveur ({"error": "…"}) devient le message de l'exception.
                if (code >= 400) throw HttpException(code, runCatching { JSONObject(text).str("error") }.getOrNull())
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                c.disconnect()
            }
        }
}

/** Les médias lisibles d'un tableau JSON ; les entrées invalides sont ignorées. */
fun JSONArray.medias(): List<Media> =
    (0 until length()).mapNotNull { i -> runCatching { Media.fromJson(getJSONObject(i)) }.getOrNull() }

/** Champ texte, ou null s'il est absent, JSON null ou vide. */
fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
