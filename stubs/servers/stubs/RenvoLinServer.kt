/*
 * Stand-in for the user's RenvoLin media server (the app's own back end, served nowhere): the
 * endpoints the app calls, with real state kept in memory. Availability comes from the small
 * catalogue it ships (stubs/servers/renvolin.json); accounts need the invitation code it is
 * started with; the update it offers, if any, is the release it is started with.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class RenvoLinServer(
    private val invitation: String = "ABCD-1234",
    /** Release offered by /api/update: its name and the APK's bytes; none by default. */
    private val release: Pair<String, ByteArray>? = null,
    private val qrLifetimeMs: Long = 120_000,
    /** How many prepare calls answer "preparing" before a stream is "ready". */
    private val prepareSteps: Int = 3,
) : StubHttp() {

    class Account(val name: String, val password: String) {
        val data = JSONObject()
        var display = ""
        var avatar = ""
        var share = false
        var updated = 0L
    }

    private class Qr(val code: String, val created: Long) {
        var token: String? = null
    }

    private val catalogue = JSONObject(File("stubs/servers/renvolin.json").readText())
    val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val qrs = HashMap<String, Qr>()
    private val prepared = HashMap<String, Int>()

    /** The account's synced data, as the app last sent it. */
    fun data(name: String): JSONObject = synchronized(this) { JSONObject(accounts.getValue(name).data.toString()) }

    private fun newToken(name: String) = UUID.randomUUID().toString().also { tokens[it] = name }

    private fun profile(a: Account) = JSONObject().put("display", a.display).put("avatar", a.avatar).put("share", a.share)

    private fun now() = System.currentTimeMillis()

    override fun handle(r: Req): Res {
        val p = r.path
        val me = r.bearer?.let { tokens[it] }?.let { accounts[it] }
        return when {
            r.method == "POST" && p == listOf("api", "auth", "signup") -> {
                val b = r.json()
                val name = b.optString("name").trim()
                when {
                    b.optString("code").trim() != invitation -> error(403, "Code d'invitation invalide.")
                    name.isEmpty() || b.optString("password").isEmpty() -> error(400, "Identifiant et mot de passe requis.")
                    name in accounts -> error(409, "Cet identifiant est déjà pris.")
                    else -> {
                        accounts[name] = Account(name, b.optString("password"))
                        json(JSONObject().put("token", newToken(name)))
                    }
                }
            }
            r.method == "POST" && p == listOf("api", "auth", "login") -> {
                val b = r.json()
                val a = accounts[b.optString("name").trim()]
                if (a == null || a.password != b.optString("password")) error(401, "Identifiant ou mot de passe incorrect.")
                else json(JSONObject().put("token", newToken(a.name)))
            }
            r.method == "POST" && p == listOf("api", "auth", "logout") -> {
                r.bearer?.let { tokens.remove(it) }
                json(JSONObject().put("ok", true))
            }
            r.method == "POST" && p == listOf("api", "auth", "qr", "start") -> {
                val id = UUID.randomUUID().toString()
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                qrs[id] = Qr(code, now())
                json(JSONObject().put("id", id).put("code", code))
            }
            p == listOf("api", "auth", "qr", "poll") -> {
                val qr = qrs[r.query["id"]] ?: return error(404, "QR inconnu.")
                val token = qr.token
                when {
                    token != null -> { qrs.remove(r.query["id"]); json(JSONObject().put("status", "approved").put("token", token)) }
                    now() - qr.created > qrLifetimeMs -> { qrs.remove(r.query["id"]); json(JSONObject().put("status", "expired")) }
                    else -> json(JSONObject().put("status", "pending"))
                }
            }
            p == listOf("link") -> {
                val qr = qrs.values.firstOrNull { it.code == r.query["c"]?.uppercase() && now() - it.created <= qrLifetimeMs }
                when {
                    me == null -> error(401, "Connecte-toi d'abord sur ce téléphone.")
                    qr == null -> error(404, "Code inconnu ou expiré.")
                    else -> { qr.token = newToken(me.name); html("Télévision connectée au compte ${me.name}.") }
                }
            }
            p.firstOrNull() == "api" && p.getOrNull(1) in listOf("me", "community") && me == null -> error(401, "Non connecté.")
            p == listOf("api", "me") && me != null -> json(
                JSONObject().put("name", me.name).put("data", me.data).put("profile", profile(me))
                    .put("avatars", JSONArray(listOf("😀", "🎬", "🍿", "🐱")))
            )
            r.method == "POST" && p == listOf("api", "me", "data") && me != null -> {
                val b = r.json()
                b.keys().forEach { k -> if (b.isNull(k)) me.data.remove(k) else me.data.put(k, b.get(k)) }
                me.updated = now() / 1000
                json(JSONObject().put("ok", true))
            }
            r.method == "POST" && p == listOf("api", "me", "profile") && me != null -> {
                val b = r.json()
                if (b.optString("display").isBlank()) return error(400, "Le nom ne peut pas être vide.")
                me.display = b.optString("display").trim()
                me.share = b.optBoolean("share")
                if (b.has("avatar")) me.avatar = b.optString("avatar")
                json(JSONObject().put("profile", profile(me)))
            }
            p == listOf("api", "community") && me != null -> json(JSONObject().put("members", JSONArray(
                accounts.values.filter { it.share }.map { a ->
                    JSONObject().put("id", a.name).put("name", a.display.ifBlank { a.name }).put("avatar", a.avatar)
                        .put("me", a === me).put("updated", a.updated)
                        .put("history", a.data.optJSONArray("history") ?: JSONArray())
                        .put("progress", a.data.optJSONObject("progress") ?: JSONObject())
                }
            )))
            p == listOf("api", "update") -> json(
                if (release == null) JSONObject()
                else JSONObject().put("name", release.first).put("url", "$url/files/korneto-${release.first}.apk")
            )
            p.firstOrNull() == "files" && release != null && p.getOrNull(1) == "korneto-${release.first}.apk" ->
                Res(200, release.second, "application/vnd.android.package-archive")
            p.size >= 3 && p[0] == "api" && p[1] == "prepare" -> {
                val id = if (p[2] == "tv") p.getOrNull(3) else p[2]
                val entry = catalogue.optJSONObject(id.orEmpty())
                if (entry == null || !entry.optBoolean("available")) return error(403, "Titre absent du serveur.")
                val key = p.drop(2).joinToString("/")
                val n = (prepared[key] ?: 0) + 1
                prepared[key] = n
                if (n > prepareSteps) json(JSONObject().put("status", "ready").put("available", 1.0).put("duration", 1.0))
                else json(JSONObject().put("status", "preparing").put("step", if (n == 1) "Recherche de la source" else "Conversion")
                    .put("done", n - 1).put("total", prepareSteps))
            }
            p.size == 2 && p[0] == "api" -> json(catalogue.optJSONObject(p[1]) ?: JSONObject().put("available", false))
            p.firstOrNull() == "movie" && p.size in 2..3 ->
                html("Lecture du film ${p[1]}${p.getOrNull(2)?.let { " ($it)" } ?: ""} · ${r.query}")
            p.firstOrNull() == "serie" && p.size in 4..5 ->
                html("Lecture de la série ${p[1]}, saison ${p[2]}, épisode ${p[3]}${p.getOrNull(4)?.let { " ($it)" } ?: ""} · ${r.query}")
            else -> error(404, "Introuvable.")
        }
    }
}
