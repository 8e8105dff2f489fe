/*
 * Drives the session screens end to end. Each test seeds accounts and data over HTTP on the test
 * server, sets Prefs.server before launch(), then reads the Compose screen through the Ui helpers
 * and checks Account and Prefs. eventually only stops waiting when it times out, so the assert
 * after it is what fails.
 */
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
        // The display name was set through /api/me/profile before launch, so it must come back
        // with the session.
        assertEquals("Alice M.", Account.profile?.display)
        assertTrue(Account.avatars.isNotEmpty())
    }

    @Test
    fun rejectedTokenShowsLoginAndSignupNeedsTheInvitation() {
        Prefs.server = server.url
        // The server never issued this token, so the session check is refused and the login screen
        // shows.
        Prefs.token = "jeton-perime"
        launch()
        click("Créer un compte")
        type("Identifiant", "bob")
        type("Mot de passe", "secret")
        type("Code d'invitation (ex. ABCD-1234)", "MAUVAIS")
        click("Créer le compte")
        waitFor("Code d'invitation invalide.")
        // type also finds a field by its current value, so the invitation field is now found by
        // the wrong code left in it.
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
        // The code is shown as two groups of three. The space is dropped before sending it to
        // /link with the phone's token.
        call("/link?c=" + shown.replace(" ", ""), token = phone)
        waitGone("Avec ton téléphone")
        assertEquals(Account.State.LoggedIn, Account.state)
        assertEquals("alice", Prefs.user)
    }

    @Test
    fun expiredQrCodeIsReplaced() {
        Prefs.server = server.url
        launch()
        val qr = Regex("^[A-Z0-9]{3} [A-Z0-9]{3}$")
        val first = waitFor(qr)
        // The stand-in's codes last 8 s here.
        eventually(20_000) { first !in texts() && texts().any { qr.matches(it) } }
        assertFalse(first in texts())
        waitFor(qr)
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
        idle(100)
        // Only 100 ms of looper time has passed since the toggle, so the account must not hold the
        // list yet.
        assertFalse("not before 1.5 s", server.data("alice").has("mylist"))
        eventually { server.data("alice").has("mylist") }
        assertEquals(101, server.data("alice").getJSONArray("mylist").getJSONObject(0).getInt("id"))
        click("Réglages")
        click("Se déconnecter")
        waitFor("Avec ton téléphone")
        assertTrue(Prefs.myList().isEmpty())
        assertEquals("", Prefs.token)
    }
}
