/*
 * Checks the rules under the screens, most of them without an activity: merged platforms, server
 * checks and their cache, session states, first login, address form, TMDB results and relative
 * times. Suspend calls run under runBlocking, or through onMain for Account, whose state is
 * Compose state. A few tests launch the app to see what it shows with no TMDB key or a wrong one.
 */
package fr.renvolin

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on. */
class RulesTest : AppTest() {
    private val film = Media(101, "movie", "Le Dernier Phare")

    @Test
    fun platformsMergeVariantsDropStoresAndChannelsAndRename() {
        Prefs.tmdbKey = "cle-tmdb"
        val plats = runBlocking { Catalog.platforms() }
        assertEquals(
            listOf("Tout" to "", "Netflix" to "8|1796", "Prime Video" to "119|2100", "Disney+" to "337",
                "Canal+" to "381", "Paramount+" to "531|1853"),
            plats.map { it.name to it.providers },
        )
    }

    @Test
    fun pickerFallsBackWhenTmdbFails() {
        // A wrong key fails the platform request, so the picker shows a shorter list without
        // Canal+.
        configure(catalog = null, tmdbKey = "mauvaise-cle")
        launch()
        listOf("TOUT", "Netflix", "Prime Video", "Disney+").forEach { waitFor(it) }
        assertFalse("Canal+" in texts())
    }

    @Test
    fun serverCheckMapsTypeYearAndLanguagesAndCachesOnlyAnswers() = runBlocking {
        Prefs.server = server.url
        assertEquals(Availability(true, "movie", "Orbite Basse", "2025", listOf("vf", "vostfr", "vo")), Server.check(102))
        assertEquals("tv", Server.check(202)?.type)
        // A title answered without a type or year keeps them null.
        assertEquals(Availability(true, null, "Ligne de Front", null, listOf("vf")), Server.check(107))
        assertEquals("2024", Server.check(101)?.year)
        server.stop()
        // With the server gone, a plain check still answers from states.
        assertEquals("cached", "2024", Server.check(101)?.year)
        assertNull("forced, and the server is gone", Server.check(101, force = true))
        // The failed forced check leaves the earlier cached answer in place.
        assertEquals("a failure is not cached", "2024", Server.states[101]?.year)
        assertNull(Server.check(999))
        // An unknown id returns null and is not cached.
        assertFalse(999 in Server.states)
        Prefs.server = ""
        assertNull("no server", Server.check(102, force = true))
    }

    @Test
    fun serverMatchesAvailableTitlesOfTheRightType() {
        val any = Availability(true, null, null, null, emptyList())
        // A check with no type matches both types.
        assertTrue(Server.matches(any, "movie") && Server.matches(any, "tv"))
        assertFalse(Server.matches(any.copy(type = "movie"), "tv"))
        // An unavailable title matches no type, not even its own.
        assertFalse(Server.matches(any.copy(available = false, type = "movie"), "movie"))
    }

    @Test
    fun refreshGivesTheSessionState() {
        onMain { Account.refresh() }
        assertEquals("no server: local mode", Account.State.None, Account.state)
        Prefs.server = server.url
        Prefs.token = "inconnu"
        onMain { Account.refresh() }
        assertEquals(Account.State.NeedLogin, Account.state)
        Prefs.token = signup("alice")
        onMain { Account.refresh() }
        assertEquals(Account.State.LoggedIn, Account.state)
        server.stop()
        onMain { Account.refresh() }
        // An unreachable server keeps the session when a token is saved, and asks for a login when
        // none is.
        assertEquals("unreachable, token kept", Account.State.LoggedIn, Account.state)
        Prefs.token = ""
        onMain { Account.refresh() }
        assertEquals("unreachable, no token", Account.State.NeedLogin, Account.state)
    }

    @Test
    fun firstLoginUploadsLocalDataALaterLoginClearsIt() {
        Prefs.server = server.url
        Prefs.addHistory(film)
        Prefs.token = signup("alice")
        onMain { Account.refresh() }
        assertEquals(listOf(film), Prefs.history())
        // The upload finishes on its own, so the test waits for it.
        eventually { server.data("alice").has("history") }
        assertEquals(101, server.data("alice").getJSONArray("history").getJSONObject(0).getInt("id"))
        Prefs.token = signup("bob")
        onMain { Account.refresh() }
        assertEquals("bob", Prefs.user)
        // A login to another account switches Prefs.user and drops the local history.
        assertTrue(Prefs.history().isEmpty())
    }

    @Test
    fun normalizeGivesTheFormUrlsAreBuiltFrom() {
        assertEquals("http://192.168.1.20:8080", Prefs.normalize(" 192.168.1.20:8080/ "))
        assertEquals("https://films.example", Prefs.normalize("https://films.example/"))
        assertEquals("", Prefs.normalize("   "))
    }

    @Test
    fun tmdbDropsPeopleAndFallsBackToTheOriginalTitle() = runBlocking {
        Prefs.tmdbKey = "cle-tmdb"
        assertEquals(listOf("La Cuisine de Mamie Rose"), Tmdb.search("rose").map { it.title })
        assertTrue("Glacier Silence" in Tmdb.list("/discover/movie", "movie", mapOf("page" to "2")).map { it.title })
    }

    @Test
    fun agoCountsMinutesHoursDaysMonthsYears() {
        val now = System.currentTimeMillis() / 1000
        // 0 gives jamais and a future time gives à l'instant; the test expects 45 days to give 1
        // mois, 400 days 1 an and 800 days 2 ans.
        assertEquals("jamais", ago(0))
        assertEquals("à l'instant", ago(now + 30))
        assertEquals("il y a 5 min", ago(now - 300))
        assertEquals("il y a 3 h", ago(now - 3 * 3600))
        assertEquals("il y a 2 j", ago(now - 2 * 86400))
        assertEquals("il y a 1 mois", ago(now - 45 * 86400))
        assertEquals("il y a 1 an", ago(now - 400 * 86400))
        assertEquals("il y a 2 ans", ago(now - 800 * 86400))
    }

    @Test
    fun browseTellsOfAMissingKeyOrAFailedLoad() {
        configure(tmdbKey = "")
        launch()
        waitFor("Ajoute une clé TMDB dans Réglages pour afficher le catalogue : affiches, tendances, recherche.")
        Prefs.tmdbKey = "mauvaise-cle"
        launchHome()
        // A wrong key is told apart from a missing one: here the catalogue load fails instead.
        waitFor("Impossible de charger le catalogue TMDB : vérifie la clé dans Réglages et la connexion internet.")
    }

    @Test
    fun anIdOpenedWithoutTmdbTakesTheServersTitle() {
        configure(tmdbKey = "")
        launch()
        click("Recherche")
        waitFor("Recherche par titre indisponible sans clé TMDB : tape un ID TMDB.")
        "202".forEach { click(it.toString()) }
        click("Série")
        waitFor("Station Zéro")
        // The title comes from the server's check, not from a placeholder made from the id.
        assertFalse("#202" in texts())
    }
}
