package fr.renvolin

import androidx.compose.ui.semantics.SemanticsInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowChoreographer

class StartTest : AppTest() {
    /** Nodes that draw a painter: the splash's four layers, the rail's logo and icons. */
    private fun images(): Int {
        fun walk(i: SemanticsInfo): Int =
            i.getModifierInfo().count { it.modifier.javaClass.simpleName.startsWith("Painter") } + i.childrenInfo.sumOf { walk(it) }
        return nodes().filter { it.parent == null }.sumOf { walk(it.layoutInfo as SemanticsInfo) }
    }

    @Test
    fun splashThenSettingsOnFirstLaunch() {
        // Frames wait for the clock, so the splash is seen before its 1.9 s run.
        ShadowChoreographer.setPaused(true)
        start(MainActivity::class.java)
        idle(500)
        val withSplash = images()
        idle(2000)
        assertEquals("the splash's four layers are gone once it is done", withSplash - 4, images())
        waitFor("Adresse du serveur de films")
        assertTrue(texts().containsAll(listOf("Réglages", "Tester la connexion", "Enregistrer")))
    }
}
