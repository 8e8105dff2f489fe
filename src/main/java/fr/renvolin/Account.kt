package fr.renvolin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Compte utilisateur du serveur RenvoLin : moteur de synchronisation.
 *
 *  - [Prefs] est la source de vérité locale.
 *  - Si on est connecté, chaque changement synchronisé passé à [push] est envoyé
 *    au serveur après un délai de 1,5 s (les changements rapprochés sont regroupés).
 *  - Au login, les données du serveur sont appliquées localement via [Prefs.applyRemote].
 *  - Première connexion : les clés locales absentes du compte sont GARDÉES et
 *    poussées sur le compte.
 */
object Account {

    enum class State { Unknown, None, NeedLogin, LoggedIn }

    var state by mutableStateOf(State.Unknown)
        private set
    var profile by mutableStateOf<Profile?>(null)
        private set
    var avatars by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var flushJob: Job? = null
    private val pending = mutableMapOf<String, Any?>()

    /** Interroge le serveur et met à jour l'état du compte, le profil et les avatars. */
    suspend fun refresh() {
        if (!Server.configured) { state = State.None; return }
        // Jusqu'à 4 essais, espacés de 4 s.
        repeat(4) { attempt ->
            try {
                val j = Net.getJson("${Server.base}/api/me")
                val name = j.optString("name")
                val remote = j.optJSONObject("data") ?: JSONObject()
                pull(name, remote)
                profile = j.optJSONObject("profile")?.let { Profile.fromJson(it) }
                avatars = j.optJSONArray("avatars")?.let { arr -> List(arr.length()) { arr.optString(it) } } ?: emptyList()
                state = State.LoggedIn
                return
            } catch (e: HttpException) {
                // 401 = jeton refusé. Autre erreur serveur : mode local.
                state = if (e.code == 401) State.NeedLogin else State.None
                // An HTTP error is a real server answer, so it is not retried.
                return
            } catch (e: Exception) {
                // There are 4 attempts and only 3 waits, so at most 12 s is spent waiting.
                if (attempt < 3) delay(4000)
            }
        }
        // Serveur injoignable : on reste connecté si on a déjà un jeton, sinon on
        // demande la connexion.
        state = if (Prefs.token.isNotBlank()) State.LoggedIn else State.NeedLogin
    }

    fun refreshAsync(): Job = scope.launch { refresh() }

    fun bypass() { state = State.None }

    /** Connexion (ou création si `code` non nul). Retourne un message d'erreur, ou null si OK. */
    suspend fun login(name: String, password: String, code: String?): String? = try {
        val body = JSONObject().apply {
            put("name", name.trim()); put("password", password)
            // A non-null code switches the request to signup.
            if (code != null) put("code", code.trim())
        }
        val r = Net.postJson("${Server.base}/api/auth/${if (code != null) "signup" else "login"}", body)
        Prefs.token = r.getString("token")
        refresh()
        null
    } catch (e: HttpException) { e.message }
      catch (e: Exception) { "Le serveur ne répond pas (${e.message ?: e.javaClass.simpleName})." }

    /** Ouvre une demande de QR. Retourne (id, code). */
    suspend fun qrStart(): Pair<String, String> {
        val j = Net.postJson("${Server.base}/api/auth/qr/start", JSONObject())
        return j.getString("id") to j.getString("code")
    }

    /** Interroge le QR. Connecte automatiquement quand le site l'a approuvé. */
    suspend fun qrPoll(id: String): String {
        val j = Net.getJson("${Server.base}/api/auth/qr/poll?id=${URLEncoder.encode(id, "UTF-8")}")
        val status = j.optString("status")
        if (status == "approved") { Prefs.token = j.getString("token"); refresh() }
        return status
    }

    suspend fun saveProfile(display: String, avatar: String?, share: Boolean): String? = try {
        val body = JSONObject().apply {
            put("display", display.trim()); put("share", share)
            if (avatar != null) put("avatar", avatar)
        }
        val j = Net.postJson("${Server.base}/api/me/profile", body)
        j.optJSONObject("profile")?.let { profile = Profile.fromJson(it) }
        null
    } catch (e: HttpException) { e.message }
      catch (e: Exception) { "Le serveur ne répond pas (${e.message ?: e.javaClass.simpleName})." }

    /** Déconnexion : on efface aussi les données locales synchronisées. */
    fun logout() {
        val base = Server.base
        val token = Prefs.token
        scope.launch { runCatching { Net.postJson("$base/api/auth/logout", JSONObject()) } }
        // Queued changes are dropped so they are not sent after logout.
        synchronized(pending) { pending.clear() }
        Prefs.syncedKeys().forEach { Prefs.applyRemote(it, null) }
        Prefs.user = ""
        profile = null
        if (token.isNotBlank()) Prefs.token = ""
        state = State.NeedLogin
    }

    /**
     * Applique les données distantes à Prefs. À la première connexion, les valeurs
     * locales des clés absentes du serveur sont mises en attente d'envoi.
     */
    private fun pull(name: String, remote: JSONObject) {
        // Read before Prefs.user is set below. A blank user means no account has been pulled into
        // Prefs yet.
        val firstTime = Prefs.user.isBlank()
        for (key in Prefs.syncedKeys()) {
            if (!remote.has(key)) {
                if (firstTime) {
                    // Only keys that have a local value are queued. They are sent by the
                    // flushSoon(0) below.
                    Prefs.raw(key)?.let { synchronized(pending) { pending[key] = it } }
                } else {
                    // Once an account is bound, a synced key missing on the server is cleared
                    // locally.
                    Prefs.applyRemote(key, null)
                }
            }
        }
        remote.keys().forEach { k ->
            if (Prefs.isSynced(k)) Prefs.applyRemote(k, remote.get(k))
        }
        Prefs.user = name
        flushSoon(0)
    }

    // ---- Écriture auto (debounce) ----

    fun push(key: String, json: Any?) {
        // Changes made while not logged in are never queued, even for a later login.
        if (state != State.LoggedIn) return
        // A null value is stored as JSON null, so the key is still sent and reads as a deletion.
        synchronized(pending) { pending[key] = json ?: JSONObject.NULL }
        flushSoon(1500)
    }

    /** Force l'envoi immédiat des changements en attente. */
    fun flushNow() = flushSoon(0)

    private fun flushSoon(delayMs: Long) {
        // Each call restarts the timer. A job cancelled during its delay drops nothing, because
        // pending is only cleared after the wait.
        flushJob?.cancel()
        flushJob = scope.launch {
            delay(delayMs)
            val body = synchronized(pending) {
                // The copy and clear happen under the lock, so a push made during the request goes
                // into the next batch instead of being lost.
                val copy = JSONObject(pending)
                pending.clear()
                copy
            }
            if (body.length() == 0) return@launch
            runCatching { Net.postJson("${Server.base}/api/me/data", body) }.onFailure {
                // Échec de l'envoi : on remet en file d'attente (les valeurs plus récentes priment).
                synchronized(pending) {
                    // Only keys not set again since the send are requeued, so a failed batch never
                    // overwrites a newer value.
                    body.keys().forEach { if (!pending.containsKey(it)) pending[it] = body.get(it) }
                }
            }
        }
    }

}
