package fr.renvolin

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Session, login screen, sync. */
class SessionTest : AppTest() {
    private val film = Media(101, "movie", "Le Dernier Phare")

    @Test
    fun loggedInSessionPullsSyncedDataAndProfile() {
        val token = login("alice")
        call("/api/me/data", JSONObject().put("history", JSONArray().put(film.toJson())), token)
        call("/api/me/profile", JSONObject().put("display", "Alice M.").put("share", true), token)
        Prefs.server = server.url
        launch()
        waitFor("Reprendre la lecture")
        assertTrue(texts().contains("Le Dernier Phare"))
        assertEquals("Alice M.", Account.profile?.display)
        assertTrue(Account.avatars.isNotEmpty())
    }

    @Test
    fun rejectedTokenShowsLoginAndSignupNeedsTheInvitation() {
        Prefs.server = server.url
        Prefs.token = "jeton-perime"
        launch()
        click("Créer un compte")
        type("Identifiant", "bob")
        type("Mot de passe", "secret")
        type("Code d'invitation (ex. ABCD-1234)", "MAUVAIS")
        click("Créer le compte")
        waitFor("Code d'invitation invalide.")
        type("MAUVAIS", "ABCD-1234")
        click("Créer le compte")
        waitGone("Ou avec la télécommande")
        assertEquals(Account.State.LoggedIn, Account.state)
        assertEquals("bob", Prefs.user)
        // The same name is refused at login with the wrong password, with the server's words.
        onMain { assertEquals("Identifiant ou mot de passe incorrect.", Account.login("bob", "faux", null)) }
    }

    @Test
    fun qrCodeIsApprovedByALoggedInPhone() {
        val phone = signup("alice")
        Prefs.server = server.url
        launch()
        val shown = waitFor(Regex("^[A-Z0-9]{3} [A-Z0-9]{3}$"))
        call("/link?c=" + shown.replace(" ", ""), token = phone)
        waitGone("Avec ton téléphone")
        assertEquals(Account.State.LoggedIn, Account.state)
        assertEquals("alice", Prefs.user)
    }

    @Test
    fun expiredQrCodeIsReplaced() {
        Prefs.server = server.url
        launch()
        val first = waitFor(Regex("^[A-Z0-9]{3} [A-Z0-9]{3}$"))
        idle(9_000)
        val end = System.currentTimeMillis() + 10_000
        while (waitFor(Regex("^[A-Z0-9]{3} [A-Z0-9]{3}$")) == first && System.currentTimeMillis() < end) idle(500)
        assertFalse(first == waitFor(Regex("^[A-Z0-9]{3} [A-Z0-9]{3}$")))
    }

    @Test
    fun changeServerGoesToSettingsInLocalMode() {
        Prefs.server = server.url
        launch()
        click("Changer de serveur")
        waitFor("Adresse du serveur de films")
        assertEquals(Account.State.None, Account.state)
    }

    @Test
    fun changesReachTheAccountAndLogoutClearsThem() {
        login("alice")
        Prefs.server = server.url
        launch()
        waitFor("Ma liste")
        onMain { Prefs.toggleMyList(film) }
        idle(500)
        assertFalse("not before 1.5 s", server.data("alice").has("mylist"))
        Thread.sleep(1500)
        idle(300)
        assertEquals(101, server.data("alice").getJSONArray("mylist").getJSONObject(0).getInt("id"))
        click("Réglages")
        click("Se déconnecter")
        waitFor("Avec ton téléphone")
        assertTrue(Prefs.myList().isEmpty())
        assertEquals("", Prefs.token)
    }
}
