/*
 * Stand-in for androidx.tv:tv-material (not served by the registry here): Surface (plain and
 * clickable), Button and Card with their Defaults, as the app calls them. The clickable parts are
 * focusable, clicked by the remote's OK/Enter and by touch (foundation's clickable), and show
 * their focused colours, scale and border while focused.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

class Border(val border: BorderStroke, val shape: Shape = RectangleShape)

class SurfaceColors(val containerColor: Color, val contentColor: Color)
class ClickableShape(val shape: Shape)
class ClickableColors(
    val containerColor: Color, val contentColor: Color,
    val focusedContainerColor: Color, val focusedContentColor: Color,
)
class ClickableScale(val focusedScale: Float)
class ClickableBorder(val border: Border?, val focusedBorder: Border?)

object SurfaceDefaults {
    fun colors(containerColor: Color, contentColor: Color) = SurfaceColors(containerColor, contentColor)
}

/** Shape, colours, scale and border of every clickable part (Surface, Button, Card). */
open class ClickableDefaults {
    fun shape(shape: Shape) = ClickableShape(shape)
    fun colors(
        containerColor: Color,
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color.Black,
    ) = ClickableColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
    fun scale(focusedScale: Float) = ClickableScale(focusedScale)
    fun border(border: Border? = null, focusedBorder: Border? = null) = ClickableBorder(border, focusedBorder)
}

object ClickableSurfaceDefaults : ClickableDefaults()
object ButtonDefaults : ClickableDefaults()
object CardDefaults : ClickableDefaults()

@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    colors: SurfaceColors,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.background(colors.containerColor, shape).clip(shape)) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) { content() }
    }
}

@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableShape = ClickableSurfaceDefaults.shape(RectangleShape),
    colors: ClickableColors = ClickableSurfaceDefaults.colors(Color.Transparent),
    scale: ClickableScale = ClickableSurfaceDefaults.scale(1f),
    border: ClickableBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val stroke = (if (focused) border.focusedBorder ?: border.border else border.border)
    // Only focus changes the colours, scale and border here; there is no pressed or disabled
    // state. The default scale(1f) leaves a focused surface at its normal size, unlike
    // tv-material, whose default focused scale enlarges it.
    val s = if (focused) scale.focusedScale else 1f
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer { scaleX = s; scaleY = s }
            .then(if (stroke != null) Modifier.border(stroke.border, stroke.shape) else Modifier)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape.shape)
            .clip(shape.shape)
            .clickable(onClick = onClick),
    ) {
        CompositionLocalProvider(
            LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor,
        ) { content() }
    }
}

/**
 * Padding is fixed at 16 by 10 dp and there is no border parameter, where tv-material's Button
 * takes contentPadding and border arguments.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableShape,
    colors: ClickableColors,
    scale: ClickableScale,
    content: @Composable RowScope.() -> Unit,
) = Surface(onClick, modifier, shape, colors, scale) {
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ClickableShape,
    colors: ClickableColors,
    scale: ClickableScale,
    border: ClickableBorder,
    content: @Composable BoxScope.() -> Unit,
) = Surface(onClick, modifier, shape, colors, scale, border, content)
