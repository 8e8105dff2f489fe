/*
 * Checks the update offer. A newer release on the server is downloaded and handed to the package
 * installer as a view intent, while an equal or older one gives nothing.
 */
package fr.renvolin

import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.RenvoLinServer

class UpdateTest : AppTest() {
    /**
     * The bytes repeat in a pattern, so a truncated or shifted download fails assertArrayEquals.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    override val release = "2026.11.02-0800" to apk

    @Test
    fun newerReleaseIsDownloadedAndHandedToTheInstaller() {
        configure(tmdbKey = "")
        launch()
        waitFor("Nouvelle version disponible")
        waitFor("Version 2026.11.02-0800 · installée : 2026.10.09-0915")
        click("Mettre à jour")
        var intent: Intent? = null
        eventually { nextActivity()?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent?.action)
        assertEquals("application/vnd.android.package-archive", intent?.type)
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent!!.data!!)!!.readBytes())
    }

    @Test
    fun sameOrOlderReleaseOffersNothing() {
        for (name in listOf("2026.10.09-0915", "2026.01.01-0000")) {
            val old = RenvoLinServer(release = name to apk).also { it.start() }
            Prefs.server = old.url
            onMain { assertNull(Updater.check()) }
            // Each throwaway server is stopped before the next one starts, then the shared server
            // is checked to offer its newer release.
            old.stop()
        }
        Prefs.server = server.url
        onMain { assertEquals("2026.11.02-0800", Updater.check()?.name) }
    }
}
