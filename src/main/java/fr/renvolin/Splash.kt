package fr.renvolin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Splash du lancement.
 *
 * Une horloge unique de 0 à 1500 ms pilote l'apparition des trois calques du logo
 * puis du mot ; ensuite le voile s'efface en 400 ms et `onDone` est appelé.
 * La boîte du logo fait 460 dp de large et garde le ratio du logo (3.927835).
 */
@Composable
fun Splash(onDone: () -> Unit) {
    val p = remember { Animatable(0f) }   // 0 → 1500 : temps écoulé en ms
    val veil = remember { Animatable(1f) }

    LaunchedEffect(Unit) {
        p.animateTo(1500f, tween(1500, easing = LinearEasing))
        // The veil fade starts only after the 1500 ms clock ends, and `onDone` runs only after it
        // reaches 0; if this leaves composition first, `onDone` is not called.
        veil.animateTo(0f, tween(400))
        onDone()
    }

    // Alpha is applied over the background too, so the whole screen fades out.
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = veil.value }.background(Bg),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.width(460.dp).aspectRatio(3.927835f), contentAlignment = Alignment.TopStart) {
            // Arc arrière : glisse depuis −7 % de la largeur en fondu, de 360 à 860 ms.
            Calque(R.drawable.brand_logo_r3) {
                val t = phase(p, 360f, 500f, Director)
                translationX = size.width * -0.07f * (1f - t); alpha = t
            }
            Calque(R.drawable.brand_logo_r2) {
                val t = phase(p, 200f, 500f, Director)
                translationX = size.width * -0.081f * (1f - t); alpha = t
            }
            // ÉTRAVE : pop unique, pivot près du bord gauche (x = 0.079), centré en y.
            Calque(R.drawable.brand_logo_r1) {
                val t = phase(p, 0f, 550f, Pop)
                // Scale goes from 0.45 to 1, and Pop can push it briefly past 1.
                transformOrigin = TransformOrigin(0.079f, 0.5f); scaleX = 0.45f + 0.55f * t; scaleY = scaleX
                // The layer is fully opaque at 300 ms, before the pop finishes at 550 ms.
                alpha = phase(p, 0f, 300f, LinearEasing)
            }
            // ── le mot : monte de 12 % de sa hauteur en fondu, découvert par un balayage.
            Image(
                painter = painterResource(R.drawable.brand_logo_mot),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    // The rise spans 700 ms but the fade only 400 ms, so the word is opaque at
                    // 1020 ms and keeps rising until 1320 ms.
                    val t = phase(p, 620f, 700f, Director)         ; translationY = size.height * 0.12f * (1f - t)
                    alpha = phase(p, 620f, 400f, LinearEasing)
                }.drawWithContent {
                    // balayage gauche→droite de 33 % à 100 % de la largeur, 560 ms à partir de 620 ms.
                    val start = size.width * 0.33f
                    // At p = 900: phase = (900 − 620) / 560 = 0.5, so w = 0.33W + 0.67W × 0.5 =
                    // 0.665W; the sweep ends at 1180 ms.
                    val w = start + (size.width - start) * phase(p, 620f, 560f, LinearEasing)
                    val ctx = drawContext
                    // The local `size` shadows the draw-scope size so it can be written back in
                    // `finally`; save/restore keeps the clip from reaching anything drawn after
                    // the word.
                    val size = ctx.size; ctx.canvas.save()
                    try {
                        ctx.transform.clipRect(0f, 0f, w, size.height, ClipOp.Intersect)
                        this@drawWithContent.drawContent()
                    } finally { ctx.canvas.restore(); ctx.size = size }
                },
            )
        }
    }
}

/** Easing de sortie douce, sans dépassement, pour les glissements. */
private val Director = CubicBezierEasing(0.2f, 0.9f, 0.25f, 1f)

/** Easing avec léger dépassement, pour le pop de l'étrave. */
private val Pop = CubicBezierEasing(0.3f, 1.45f, 0.5f, 1.00f)

/** Phase locale dans l'horloge de 1500 ms : ramenée dans [0, 1] puis passée par l'easing. */
private fun phase(p: Animatable<Float, AnimationVector1D>, t0: Float, span: Float, easing: Easing): Float =
    easing.transform(((p.value - t0) / span).coerceIn(0f, 1f))

@Composable
private fun Calque(id: Int, anim: GraphicsLayerScope.() -> Unit) {
    Image(painterResource(id), null, Modifier.fillMaxSize().graphicsLayer(anim))
}
