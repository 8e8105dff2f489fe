package fr.renvolin

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RenvoLinServer
import stubs.TmdbServer
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Base of the app's tests: both stand-ins on loopback, fresh settings, the app's singletons reset. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var tmdb: TmdbServer
    lateinit var server: RenvoLinServer
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The release the server stand-in offers. */
    open val release: Pair<String, ByteArray>? = null

    @Before
    fun startStandIns() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        tmdb = TmdbServer().also { it.start() }
        server = RenvoLinServer(release = release, qrLifetimeMs = 8_000).also { it.start() }
        useTmdbStandIn()
        Prefs.init(app)
        // Compose's main dispatcher outlives the test too: a wake-up it posted may have gone with
        // the last test's looper, leaving it waiting for it.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        }
        // The app's objects outlive a test: each test starts from a first launch.
        @Suppress("UNCHECKED_CAST")
        (Account::class.java.getDeclaredField("state\$delegate").apply { isAccessible = true }
            .get(Account) as MutableState<Account.State>).value = Account.State.Unknown
        Server.states.clear()
        BrowseData.reset()
        SearchData.query = ""
        SearchData.trending = emptyList()
        SearchData.results = emptyList()
        SearchData.searched = null
        CurrentCatalog.value = null
        FocusMemory.key = null
        CommunityData.members = null
        CommunityData.error = null
        Tmdb.logos.clear()
    }

    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @After
    fun stopStandIns() {
        // Compose's main dispatcher outlives the test: let it finish its queued work.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        idle(300)
        tmdb.stop()
        server.stop()
    }

    /** Settings as a user who set up both servers, logged in and picked "Tout". */
    fun configure(catalog: Catalog? = Catalog.ALL, tmdbKey: String = "cle-tmdb", account: String? = "alice") {
        Prefs.server = server.url
        account?.let { login(it) }
        Prefs.tmdbKey = tmdbKey
        if (catalog != null) {
            Prefs.setCatalog(catalog)
            CurrentCatalog.value = catalog
        }
    }

    /** Points Tmdb at an address that takes requests and answers none; closing it fails them. */
    inner class HeldTmdb : Closeable {
        private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val taken = CopyOnWriteArrayList<Socket>()
        init {
            System.setProperty("tmdb.api", "http://127.0.0.1:${socket.localPort}/3")
            thread(isDaemon = true) { runCatching { while (true) taken += socket.accept() } }
        }
        override fun close() {
            socket.close()
            taken.forEach { it.close() }
        }
    }

    /** Points Tmdb at the TMDB stand-in. */
    fun useTmdbStandIn() = System.setProperty("tmdb.api", tmdb.url + "/3")

    /** A request to the server stand-in, as a phone or the web would make it. */
    fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return runCatching { JSONObject(text) }.getOrDefault(JSONObject().put("html", text))
    }

    /** Signs an account up on the server stand-in; returns its token. */
    fun signup(name: String, share: Boolean = false, display: String = ""): String {
        val token = call("/api/auth/signup", JSONObject().put("name", name).put("password", "pw").put("code", "ABCD-1234"))
            .getString("token")
        if (share || display.isNotEmpty()) call("/api/me/profile", JSONObject().put("display", display.ifEmpty { name }).put("share", share), token)
        return token
    }

    /** Logged in as [name], whose data was already pulled once. */
    fun login(name: String = "alice"): String = signup(name).also { Prefs.token = it; Prefs.user = name }

    fun <T : android.app.Activity> start(c: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(c, intent).also { started += it }.setup().get()

    fun launch(): MainActivity = start(MainActivity::class.java).also { idle(2500) }

    /** Launches past the catalogue picker, which opens first whenever TMDB is on. */
    fun launchHome(): MainActivity = launch().also {
        waitFor("Quel catalogue veux-tu parcourir ?")
        it.onBackPressedDispatcher.onBackPressed()
        idle(300)
    }

    /** Runs [block] on the main thread's dispatcher, its delays on the looper's clock. */
    fun onMain(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.Main).launch { block() }
        val end = System.currentTimeMillis() + 20_000
        while (!job.isCompleted && System.currentTimeMillis() < end) idle(100)
        check(job.isCompleted) { "still running" }
    }

    fun nextActivity() = shadowOf(app).nextStartedActivity
}
