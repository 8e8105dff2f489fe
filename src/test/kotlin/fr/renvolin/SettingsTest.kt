/*
 * Checks the settings and community screens. Tests fill fields by their placeholder and click by
 * visible text, then compare what Prefs or the test server's accounts hold with what was typed.
 */
package fr.renvolin

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Settings, profile, community. */
class SettingsTest : AppTest() {
    @Test
    fun settingsTestTheServerAndSaveEverything() {
        launch()
        type("http://192.168.1.20:8080", server.url.removePrefix("http://") + "/")
        click("Tester la connexion")
        waitFor("Connexion OK : le serveur répond.")
        // Surrounding spaces must be trimmed on save.
        type("Clé d'API v3 ou jeton de lecture v4", " cle-tmdb ")
        click("VF")
        click("Masquer les titres absents du serveur")
        click("Enregistrer")
        assertEquals(server.url, Prefs.server)
        assertEquals("cle-tmdb", Prefs.tmdbKey)
        assertEquals("vf", Prefs.lang)
        assertTrue(Prefs.onlyAvailable)
        // A new server: the session is checked again, and this one wants a login.
        waitFor("Avec ton téléphone")
    }

    @Test
    fun profileIsSavedToTheServer() {
        configure(tmdbKey = "")
        launch()
        click("Réglages")
        waitFor("Profil")
        type("Prénom ou pseudo", " ")
        click("Enregistrer le profil")
        waitFor("Le nom ne peut pas être vide.")
        // The field is now found by its blank value.
        type(" ", "Alicia")
        click("🎬")
        click("Visible dans Communauté")
        click("Enregistrer le profil")
        waitFor("Profil enregistré.")
        val account = server.accounts.getValue("alice")
        assertEquals("Alicia", account.display)
        // The chosen emoji is stored with an e: prefix.
        assertEquals("e:🎬", account.avatar)
        assertTrue(account.share)
    }

    @Test
    fun communityListsSharingMembersWithTheirHistory() {
        val alice = signup("alice", share = true, display = "Alex")
        call("/api/me/profile", JSONObject().put("display", "Alex").put("share", true).put("avatar", "e:🐱"), alice)
        call("/api/me/data", JSONObject()
            .put("history", JSONArray().put(Media(201, "tv", "Brigade Côtière").toJson()))
            .put("progress", JSONObject().put("tv201", JSONArray().put(2).put(3))), alice)
        // A second sharing member is also named Alex, and the test expects it listed as Alex#2.
        signup("bob", share = true, display = "Alex")
        signup("carol")
        configure(tmdbKey = "", account = "dave")
        call("/api/me/profile", JSONObject().put("display", "Dave").put("share", true), Prefs.token)
        launch()
        click("Communauté")
        waitFor("Alex#2")
        listOf("Alex", "🐱", "  ·  vu à l'instant", "Dave", "  (toi)", "Rien regardé pour l'instant").forEach { waitFor(it) }
        // Progress [2, 3] for tv201 must show as S2:É3 on that title's card.
        assertTrue("S2:É3" in card("Brigade Côtière"))
        assertFalse("carol does not share", "carol" in texts())
    }
}
