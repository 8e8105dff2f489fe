/*
 * Slowly scales a zoom value up to 1.12 and suspends until the animation finishes.
 */
package fr.renvolin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Zoom lent jusqu'à 1.12 sur 18 s. */
suspend fun zoomPulse(zoom: Animatable<Float, AnimationVector1D>) {
    // The move starts from the current value and takes 18,000 ms, and cancelling the coroutine
    // stops it partway.
    zoom.animateTo(1.12f, tween(18_000, easing = FastOutSlowInEasing))
}
