package fr.renvolin

import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.RenvoLinServer
import stubs.TmdbServer

/**
 * The start launcher (README): MainActivity under Robolectric, its host here, with the two
 * stand-ins of stubs/ running on loopback; prints the first screen's texts once the splash is done.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val tmdb = TmdbServer().start()
        val server = RenvoLinServer().start()
        System.setProperty("tmdb.api", tmdb.url + "/3")
        println("Stand-ins : serveur RenvoLin ${server.url} (code d'invitation ABCD-1234), TMDB ${tmdb.url}/3 (clé cle-tmdb)")
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(3000)
        println("---- Premier écran ----")
        texts().forEach(::println)
    }
}
