package fr.renvolin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        // A recreated activity has a saved bundle, so the splash shows only on a fresh launch.
        val freshLaunch = savedInstanceState == null
        setContent {
            CineTheme {
                // Saveable, so a dismissed splash stays hidden after recreation.
                var showSplash by rememberSaveable { mutableStateOf(freshLaunch) }
                Box(Modifier.fillMaxSize()) {
                    App()
                    // Drawn after App in the Box so it overlays it until dismissed.
                    if (showSplash) Splash { showSplash = false }
                }
            }
        }
    }
}
