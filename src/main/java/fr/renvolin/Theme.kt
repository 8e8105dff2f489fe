/*
 * Declares the dark colour constants and wraps content in a TV Material theme built from them,
 * alongside two spacing values.
 */
package fr.renvolin

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * Each value is 0xAARRGGBB, and the leading FF keeps it fully opaque.
 */
val Bg = Color(0xFF141414)
val Accent = Color(0xFFB96B28)
val Muted = Color(0xFFA3A3A3)
val Ok = Color(0xFF46D369)
val Card2 = Color(0xFF232323)

@Composable
fun CineTheme(content: @Composable () -> Unit) {
    // Every foreground role is white except onSurfaceVariant, which uses Muted; surfaceVariant and
    // border take literal greys with no named constants.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Accent,
            onPrimary = Color.White,
            background = Bg,
            onBackground = Color.White,
            surface = Card2,
            onSurface = Color.White,
            surfaceVariant = Color(0xFF2F2F2F),
            onSurfaceVariant = Muted,
            border = Color(0xFF4A4A4A),
        ),
        content = content,
    )
}

/** Marge de départ du contenu. */
val ContentStart = 96.dp

/** Largeur de la barre latérale. */
val RailWidth = 76.dp
