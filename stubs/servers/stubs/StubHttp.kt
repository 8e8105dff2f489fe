/*
 * Stand-in support (not part of the app): a tiny JSON HTTP server on a free loopback port, built
 * on the JDK's com.sun.net.httpserver, shared by the two stand-ins of this folder.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

abstract class StubHttp {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base address, e.g. http://127.0.0.1:41234 */
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    class Req(
        val method: String,
        /** Path segments: "/api/me/data" gives [api, me, data]. */
        val path: List<String>,
        val query: Map<String, String>,
        val authorization: String?,
        val body: String,
    ) {
        val bearer: String? get() = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        fun json() = if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    class Res(val code: Int, val body: ByteArray, val type: String)

    protected fun json(o: Any, code: Int = 200) = Res(code, o.toString().toByteArray(), "application/json")
    protected fun error(code: Int, message: String) = json(JSONObject().put("error", message), code)
    protected fun html(text: String) = Res(200, "<!doctype html><html><body>$text</body></html>".toByteArray(), "text/html; charset=utf-8")

    protected abstract fun handle(r: Req): Res

    fun start(): StubHttp {
        http.createContext("/") { serve(it) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        val res = try {
            val uri = ex.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val path = uri.path.split('/').filter { it.isNotEmpty() }
            val body = ex.requestBody.bufferedReader().readText()
            synchronized(this) {
                handle(Req(ex.requestMethod, path, query, ex.requestHeaders.getFirst("Authorization"), body))
            }
        } catch (e: Exception) {
            error(400, e.message ?: e.javaClass.simpleName)
        }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.code, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) } else ex.close()
    }
}
