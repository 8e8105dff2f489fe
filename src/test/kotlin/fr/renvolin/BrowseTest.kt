/*
 * Drives the app through Robolectric as a user would, across the catalogue picker, the home rows,
 * search, Ma liste and the side rail. Each test sets Prefs against the test servers AppTest
 * starts, launches MainActivity, then clicks, focuses and waits on shown texts. Two tests use
 * HeldTmdb to leave TMDB requests unanswered while the user moves on, then check that the loads
 * run again once TMDB answers.
 */
package fr.renvolin

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Catalogue picker, browse, search, Ma liste, navigation. */
class BrowseTest : AppTest() {
    private val series = Media(201, "tv", "Brigade Côtière")
    /**
     * Prefs matches saved titles by key, not by the whole Media, so a bare id, type and title is
     * enough.
     */
    private val film = Media(101, "movie", "Le Dernier Phare")

    @Test
    fun catalogueIsPickedFromMergedProvidersAndResetsBrowseAndSearch() {
        // No catalogue is saved, so launch opens on the picker.
        configure(catalog = null)
        // A trending list set before the pick must be emptied by it, as asserted below.
        SearchData.trending = listOf(film)
        launch()
        waitFor("Modifiable ensuite dans Réglages")
        listOf("TOUT", "Netflix", "Prime Video", "Disney+", "Canal+", "Paramount+").forEach { waitFor(it) }
        listOf("Apple TV", "Amazon Video", "Paramount+ Amazon Channel", "Netflix basic with Ads").forEach { assertFalse(it, it in texts()) }
        click("Netflix")
        // The saved catalogue keeps the same providers string that RulesTest expects for Netflix.
        assertEquals("8|1796", Prefs.catalog?.providers)
        assertTrue(SearchData.trending.isEmpty())
        waitFor("Top 10 des films")
        waitFor("Les Ombres du Manoir")
        assertFalse("only Netflix's titles", "Orbite Basse" in texts())
    }

    @Test
    fun homeShowsPersonalRowsTopTenAvailabilityAndTheFocusedBillboard() {
        // A first login keeps the local history.
        configure(account = null)
        // Only the token is set and Prefs.user stays empty, so the history and progress saved next
        // are local data, which the first login keeps.
        Prefs.token = signup("alice")
        Prefs.onlyAvailable = true
        Prefs.addHistory(series)
        Prefs.setProgress(series, 2, 3)
        launchHome()
        waitFor("Reprendre la lecture")
        // Progress 2, 3 shows on the resume card as S2:É3.
        assertTrue("S:É badge", "S2:É3" in card("Brigade Côtière"))
        waitFor("Top 10 des films")
        waitFor("DISPO")
        assertTrue("DISPO" in card("Le Dernier Phare"))
        // With onlyAvailable on, this title must leave the rows once the server's answers are in.
        waitGone("Nuit Blanche à Lyon")
        focus("Orbite Basse")
        waitFor("Synopsis de Orbite Basse.")
    }

    @Test
    fun searchShowsTrendingThenTitlesThenOpensAnId() {
        configure()
        launchHome()
        click("Recherche")
        waitFor("Recherches populaires")
        waitFor("Station Zéro")
        val order = texts().filter { it in listOf("Le Dernier Phare", "Brigade Côtière", "Orbite Basse", "Station Zéro") }.distinct()
        assertEquals(listOf("Le Dernier Phare", "Brigade Côtière", "Orbite Basse", "Station Zéro"), order)
        listOf("O", "R", "B").forEach { click(it) }
        // The keys O, R and B are shown as the lowercase query orb.
        waitFor("Résultats pour « orb »")
        idle(600)
        waitGone("Brigade Côtière")
        waitFor("Orbite Basse")
        click("Effacer")
        // A query of digits offers to open that TMDB id, here 107.
        listOf("1", "0", "7").forEach { click(it) }
        waitFor("Ouvrir l'ID TMDB 107")
        click("Film")
        waitFor("Synopsis de Ligne de Front.")
    }

    @Test
    fun loadsCutShortByLeavingRunAgain() {
        configure()
        launchHome()
        waitFor("Top 10 des films")
        // The billboard's logo and the Films rows are left while TMDB has not answered.
        val held = HeldTmdb()
        focus("Orbite Basse")
        // Waits until a request is held, so the load is still pending when the screen is left.
        eventually { held.taken.isNotEmpty() }
        focus("Le Dernier Phare")
        click("Films")
        waitFor("Chargement…")
        // Films is left while its rows still load, so the later visit must load them again.
        click("Séries")
        useTmdbStandIn()
        // Closing fails the held requests, after Tmdb has been pointed back at the test server.
        held.close()
        click("Films")
        waitFor("Films populaires")
        click("Accueil")
        focus("Orbite Basse")
        eventually { Tmdb.logos["movie102"] == "/l102fr.png" }
        assertEquals("the billboard's logo", "/l102fr.png", Tmdb.logos["movie102"])
    }

    @Test
    fun aSearchCutShortIsRunAgain() {
        configure()
        launchHome()
        click("Recherche")
        waitFor("Station Zéro")
        // The search for "le" is still out when "les" is typed and answered.
        val held = HeldTmdb()
        listOf("L", "E").forEach { click(it) }
        eventually { held.taken.isNotEmpty() }
        useTmdbStandIn()
        click("S")
        waitFor("Les Voisins d'en Haut")
        // The older search for le fails only after les has been answered; its failure must not
        // replace those results.
        held.close()
        idle(300)
        // Back to le, whose search was cut short, so it must run again.
        click("Effacer un caractère")
        waitFor("Le Dernier Phare")
    }

    @Test
    fun myListIsToggledFromTheDetailScreen() {
        configure()
        val activity = launchHome()
        click("Recherche")
        listOf("1", "0", "1").forEach { click(it) }
        click("Film")
        waitFor("Lecture")
        click("Ma liste")
        assertTrue(Prefs.inMyList(film))
        activity.onBackPressedDispatcher.onBackPressed()
        idle(300)
        click("Ma liste")
        waitFor("Le Dernier Phare")
        click("Le Dernier Phare")
        // A second click removes the title, leaving Ma liste empty for the hint below.
        click("Ma liste")
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Ajoute des films et des séries avec le bouton « Ma liste » de leur fiche.")
    }

    @Test
    fun railExpandsOnFocusAndBackPopsDetailThenReturnsHome() {
        // Local mode: no server, so the first tab is Settings.
        configure(account = null)
        Prefs.server = ""
        val activity = launchHome()
        waitFor("Adresse du serveur de films")
        assertFalse("collapsed rail: icons only", shownAsText("Films"))
        assertFalse("Communauté needs an account", "Communauté" in texts())
        focus("Films")
        assertTrue(shownAsText("Films"))
        click("Films")
        waitFor("Films populaires")
        focus("Petit Nuage")
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("Lecture")
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Films populaires")
        idle(300)
        // Focus goes back to the card the detail was opened from.
        assertTrue("focus back on the card", "Petit Nuage" in focused())
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Séries populaires")
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue("Back on Home leaves the app", activity.isFinishing)
    }
}
