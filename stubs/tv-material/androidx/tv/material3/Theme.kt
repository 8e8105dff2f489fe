/*
 * Stand-in for androidx.tv:tv-material (not served by the registry here): only the members the
 * app calls, handing on to androidx.compose.material3 for the colour scheme and the typography.
 */
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography

/** The dark scheme; TV's `border` role is material3's `outline`. */
fun darkColorScheme(
    primary: Color, onPrimary: Color, background: Color, onBackground: Color, surface: Color,
    onSurface: Color, surfaceVariant: Color, onSurfaceVariant: Color, border: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary, onPrimary = onPrimary, background = background, onBackground = onBackground,
    surface = surface, onSurface = onSurface, surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant, outline = border,
)

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)

object MaterialTheme {
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}
