package fr.renvolin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Flash bref : opacité à 1, pause, puis fondu vers 0. */
suspend fun skipFlash(flash: Animatable<Float, AnimationVector1D>) {
    // snapTo stops any running fade, so the flash shows fully at once.
    flash.snapTo(1f)
    delay(350)
    // The flash lasts about 800 ms in all: 350 ms held, then a 450 ms fade.
    flash.animateTo(0f, tween(450))
}
