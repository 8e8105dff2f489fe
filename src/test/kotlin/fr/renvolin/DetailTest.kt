/*
 * Opens titles by their TMDB id from Search and checks the detail screen and what Lecture starts.
 * played starts the StreamActivity the app asked for and waits for its WebView to load the
 * intent's url. Each test then checks the player url and what Prefs saved.
 */
package fr.renvolin

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Detail and play. */
class DetailTest : AppTest() {
    private val series = Media(201, "tv", "Brigade Côtière")

    /** Opens a title by its TMDB id from Search. */
    private fun open(id: String, button: String) {
        launchHome()
        click("Recherche")
        id.forEach { click(it.toString()) }
        click(button)
    }

    /**
     * Walks the view tree depth-first and returns the first WebView found under the given view.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    /** Starts what Lecture started, and waits for the player page it loads. */
    private fun played(): String {
        val intent = nextActivity()
        assertEquals(StreamActivity::class.java.name, intent.component?.className)
        val stream = start(StreamActivity::class.java, intent)
        waitFor("Recherche de la source")
        eventually { webView(stream.window.decorView) != null }
        // Robolectric's shadow keeps the url last passed to loadUrl.
        val url = shadowOf(webView(stream.window.decorView)!!).lastLoadedUrl
        assertEquals(intent.getStringExtra("url"), url)
        return url
    }

    @Test
    fun seriesDetailShowsSeasonsEpisodesLanguagesAndResume() {
        configure()
        // Resume progress is saved to the account on the server before the app opens the title.
        call("/api/me/data", JSONObject().put("progress", JSONObject().put("tv201", JSONArray().put(2).put(3))), Prefs.token)
        open("201", "Série")
        waitFor("Crime · Drame")
        listOf("52 min / épisode", "2 saisons", "Saison 1", "Saison 2", "Reprendre S2:É3", "Auto", "VOSTFR", "3. Épisode 3").forEach { waitFor(it) }
        assertFalse("the server's languages only", "VF" in texts())
        // Progress 2, 3 marks season 2's episode 3, so the marker appears only once.
        assertEquals("only season 2's episode 3", 1, texts().count { it == "DERNIER VU" })
        click("Saison 1")
        idle(500)
        assertFalse("not on another season's episode 3", "DERNIER VU" in texts())
    }

    @Test
    fun playSavesHistoryAndOpensThePlayerPageAfterPreparation() {
        configure()
        open("101", "Film")
        click("Lecture")
        // A film's url carries only autoplay, and history gets the title once Lecture is pressed.
        assertEquals("${server.url}/movie/101?autoplay=1", played())
        assertEquals(101, Prefs.history().first().id)
    }

    @Test
    fun episodePlaysInTheChosenLanguageAndSavesProgress() {
        configure()
        open("201", "Série")
        click("VOSTFR")
        waitFor("2. Épisode 2")
        click("Épisode 2")
        // An episode's url carries the season, the episode and the chosen language, plus autonext.
        assertEquals("${server.url}/serie/201/1/2/vostfr?autoplay=1&autonext=1", played())
        assertEquals(1 to 2, Prefs.progress(series))
    }

    @Test
    fun refusedTitleIsShownAsSuch() {
        configure()
        val media = Media(105, "movie", "Les Ombres du Manoir")
        // Started straight from an intent with no season or episode extras; the test server
        // refuses this title.
        start(StreamActivity::class.java, Intent(app, StreamActivity::class.java)
            .putExtra("url", Server.playUrl(media, null, null, "")).putExtra("media", media.toJson().toString()))
        waitFor("Ce titre n'est pas disponible sur ton serveur.")
    }

    @Test
    fun withoutTmdbSeasonsTheSteppersPickTheEpisode() {
        // Without a TMDB key the detail has no season list, so steppers pick the episode.
        configure(tmdbKey = "")
        launch()
        click("Recherche")
        "206".forEach { click(it.toString()) }
        click("Série")
        waitFor("Archives Secrètes")
        waitFor("Lire S1:É1")
        click("+")
        waitFor("Lire S2:É1")
        assertTrue("no languages on the server: VF and VOSTFR", texts().containsAll(listOf("VF", "VOSTFR")))
        click("Lire S2:É1")
        // With no language chosen, the url has no language segment.
        assertEquals("${server.url}/serie/206/2/1?autoplay=1&autonext=1", nextActivity().getStringExtra("url"))
    }
}
