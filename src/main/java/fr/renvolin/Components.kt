/*
 * Shared Compose-for-TV building blocks: focus-remembering cards, media cards with availability
 * badges, a ranked Top 10 card, title backdrops and billboard text, buttons, tabs and a
 * remote-friendly text field. Focus flows through FocusMemory: RestoreFocus registers each card's
 * FocusRequester by key (and as fallback) and requests focus one frame after entering composition,
 * while FocusCard writes FocusMemory.key whenever a card gains focus, so returning to a screen
 * lands on the last focused card. MediaCard and PosterCard read Server.states for the media id and
 * launch Server.check once per id. They dim the artwork when a known state does not match the
 * media type and show a DISPO pill when it does. Billboard combines TitleArt and MetaLine and
 * loads the logo only after the media has stayed focused for 250 ms. TvTextField keeps its inner
 * field unfocusable until the surrounding Surface is clicked, then hands focus and the soft
 * keyboard to it.
 */
package fr.renvolin

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Restores focus to [fr] when a screen is recomposed.
 *
 * [fr] is registered in FocusMemory under [key] (null disables persistence) and
 * as fallback when [autoFocus]. After the next frame, focus is requested if [key]
 * is the last focused key, or if [autoFocus] and no key is remembered.
 *
 * Usage:
 *   RestoreFocus(req, key = "hub:movie:$id", autoFocus = i == 0)
 *   Modifier.focusRequester(req)
 */
@Composable
fun RestoreFocus(fr: FocusRequester, key: String?, autoFocus: Boolean) {
    // Keyed on key and autoFocus, so the registration is redone when either changes. Dispose
    // removes the key entry and the fallback, when they still belong to this instance.
    DisposableEffect(key, autoFocus) {
        if (key != null) FocusMemory.requesters[key] = fr
        if (autoFocus) FocusMemory.fallback = fr
        RestoreFocusDisposable(key, fr)
    }
    // Keyed on Unit, so this check runs only once, when the composable enters composition, using
    // FocusMemory as it is at that moment; later changes to key or autoFocus do not re-run it. For
    // example, with FocusMemory.key = "hub:movie:42", only the instance registered with that key
    // asks for focus.
    LaunchedEffect(Unit) {
        val shouldRestoreByKey = key != null && FocusMemory.key == key
        // The fallback only fires when nothing is remembered yet, so a remembered card always wins
        // over an autoFocus card on the same screen.
        val shouldAutofocus = autoFocus && (FocusMemory.key == null)
        if (shouldRestoreByKey || shouldAutofocus) {
            // Waiting one frame lets Modifier.focusRequester attach to a node first; requesting
            // earlier can throw in Compose, and runCatching drops any such failure instead of
            // crashing.
            withFrameNanos { }
            runCatching { fr.requestFocus() }
        }
    }
}

/**
 * Card focusable TV avec:
 *   - zoom 1.08x + bordure blanche au focus,
 *   - persistance du focus via FocusMemory.
 */
@Composable
fun FocusCard(
    key: String?,
    autoFocus: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    onFocused: () -> Unit = {},
    content: @Composable BoxScope.() -> Unit
) {
    // remember keeps the same requester across recompositions, so the object stored in FocusMemory
    // stays the one attached to this card.
    val req = remember { FocusRequester() }
    RestoreFocus(req, key, autoFocus)
    val shape = RoundedCornerShape(6.dp)
    Card(
        onClick = onClick,
        shape = CardDefaults.shape(shape),
        colors = CardDefaults.colors(containerColor = Card2),
        scale = CardDefaults.scale(focusedScale = 1.08f),
        border = CardDefaults.border(focusedBorder = Border(BorderStroke(3.dp, Color.White), shape = shape)),
        modifier = modifier
            .focusRequester(req)
            .onFocusChanged {
                // onFocusChanged also fires on focus loss; only a gain writes the key, so
                // FocusMemory.key keeps the last focused card even after focus moves to a non-card
                // element. A null key still calls onFocused but leaves the memory untouched.
                if (it.isFocused) {
                    if (key != null) FocusMemory.key = key
                    onFocused()
                }
            }
    ) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart, content = content) }
}

@Composable
fun MediaCard(
    m: Media,
    key: String,
    autoFocus: Boolean,
    onClick: () -> Unit,
    onFocused: () -> Unit = {},
    modifier: Modifier = Modifier.width(232.dp),
    /** Petit badge optionnel. */
    label: String? = null,
) {
    // st stays null until a state is known for this id. Null gives full opacity and no badge; a
    // matching state gives the DISPO pill; a non-matching state dims the image to 35 %.
    val st = Server.states[m.id]
    // Keyed on m.id, so a recomposed card reuses the running check and only a different media
    // starts a new one.
    LaunchedEffect(m.id) { Server.check(m.id) }
    val unavail = st != null && !Server.matches(st, m.type)
    // aspectRatio is chained after the caller's modifier, so the default 232 dp width yields a
    // 130.5 dp tall card.
    FocusCard(key, autoFocus, onClick, modifier.aspectRatio(16f / 9f), onFocused) {
        // Image de fond (backdrop) de préférence à l'affiche, recadrée.
        val img = Tmdb.img(m.backdrop ?: m.poster, "w780")
        AsyncImage(
            model = img, contentDescription = m.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().alpha(if (unavail) 0.35f else 1f)
        )
        // The first 40 % of the height stays transparent, then the gradient darkens to 92 % black
        // at the bottom, where the white title sits.
        Box( // dégradé de lisibilité
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.4f to Color.Transparent, 1f to Color.Black.copy(alpha = .92f))
            )
        )
        Text(
            m.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 10.dp, vertical = 8.dp)
        )
        if (label != null) {
            Pill(
                text = label,
                color = Accent,
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
            )
        }
        // An unavailable media gets no pill at all; only the dimming marks it.
        if (st != null && !unavail) {
            Pill("DISPO", Ok, Modifier.align(Alignment.TopEnd).padding(6.dp), textColor = Color.Black)
        }
    }
}

@Composable
fun PosterCard(m: Media, key: String, autoFocus: Boolean, onClick: () -> Unit, onFocused: () -> Unit, modifier: Modifier) {
    val st = Server.states[m.id]
    LaunchedEffect(m.id) { Server.check(m.id) }
    val unavail = st != null && !Server.matches(st, m.type)
    FocusCard(key, autoFocus, onClick, modifier.aspectRatio(2f / 3f), onFocused) {
        // The title is drawn before the image in the Box, so it lies underneath and stays visible
        // only where the image draws nothing.
        if (m.poster == null) {
            Text(
                m.title, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.align(Alignment.Center).padding(8.dp)
            )
        }
        AsyncImage(
            model = Tmdb.img(m.poster, "w342"), contentDescription = m.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().alpha(if (unavail) 0.35f else 1f)
        )
        if (st != null && !unavail) {
            Pill("DISPO", Ok, Modifier.align(Alignment.TopEnd).padding(5.dp), textColor = Color.Black)
        }
    }
}

/**
 * Carte Top 10 : grand numéro en contour derrière + poster au premier plan.
 *
 * Le numéro est aligné en bas à gauche et décalé vers le bas, le poster
 * s'aligne en bas à droite par-dessus.
 */
@Composable
fun Top10Card(rank: Int, m: Media, key: String, autoFocus: Boolean, onClick: () -> Unit, onFocused: () -> Unit) {
    // Le "10" est plus large que les autres, on lui réserve une zone plus large.
    val boxW = if (rank == 10) 250.dp else 192.dp
    // 118 × 177 is exactly 2:3, matching PosterCard's aspectRatio, so the explicit width and the
    // ratio agree on the height.
    val cardW = 118.dp
    val cardH = 177.dp
    val peekBottom = 30.dp   // combien le chiffre dépasse sous le poster
    // The Box is only as tall as the poster; the 30 dp offset pushes the digit past its bottom
    // edge without changing the Box's measured size, so neighbouring items do not move.
    Box(Modifier.width(boxW).height(cardH)) {
        // The Stroke draw style paints only the outline of the glyphs, and the negative letter
        // spacing pulls the two digits of "10" together.
        Text(
            text = "$rank",
            maxLines = 1,
            style = TextStyle(
                color = Color(0xFF6E6E6E),
                fontSize = 168.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-14).sp,
                drawStyle = Stroke(width = 6f)
            ),
            modifier = Modifier.align(Alignment.BottomStart).offset(y = peekBottom)
        )
        // Aligned bottom-end over the number, the poster leaves the left 74 dp (192 − 118)
        // uncovered, or 132 dp for rank 10, where the digit shows.
        PosterCard(m, key, autoFocus, onClick, onFocused,
            modifier = Modifier.align(Alignment.BottomEnd).width(cardW))
    }
}

@Composable
fun Pill(text: String, color: Color, modifier: Modifier = Modifier, textColor: Color = Color.White) {
    // background is applied before padding, so the colour also fills the padded area around the
    // text.
    Box(modifier.background(color, RoundedCornerShape(3.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text(text, color = textColor, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
}

/** Grand fond de titre : image en fondu + dégradés couleur de fond. */
@Composable
fun Backdrop(path: String?, bottomFade: Float = 0.62f, fullHeight: Boolean = false) {
    Box(Modifier.fillMaxSize()) {
        // Crossfade keys on path: a new path fades in over 600 ms, and a null path fades to an
        // empty slot. The image takes the right 76 % of the width, either 16:9 or the full height.
        Crossfade(
            targetState = path,
            modifier = Modifier.align(Alignment.TopEnd).fillMaxWidth(0.76f)
                .then(if (fullHeight) Modifier.fillMaxHeight() else Modifier.aspectRatio(16f / 9f)),
            animationSpec = tween(600),
            label = "backdrop"
        ) { p ->
            if (p != null) {
                AsyncImage(
                    model = Tmdb.img(p, "w1280"), contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        // This layer is solid Bg over the left 26 %, eases to 55 % opacity at 55 % and is clear
        // from 80 %, so the image's left edge (at 24 % of the width) is hidden under solid
        // background.
        Box( // fondu vers la gauche
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to Bg, 0.26f to Bg, 0.55f to Bg.copy(alpha = .55f), 0.8f to Color.Transparent
                )
            )
        )
        // Transparent down to bottomFade − 0.2, then ramps to solid Bg at bottomFade; with the
        // default 0.62 the fade spans 42 %–62 % of the height.
        Box( // fondu vers le bas
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent, bottomFade - 0.2f to Color.Transparent, bottomFade to Bg
                )
            )
        )
    }
}

/** Logo du titre si dispo, sinon le texte. */
@Composable
fun TitleArt(m: Media, maxHeight: Dp, logo: String? = Tmdb.logos[m.key]) {
    // The default reads Tmdb.logos at call time. A null or empty entry falls back to the title
    // text, capped at two lines.
    if (!logo.isNullOrEmpty()) {
        // Fit with CenterStart keeps the logo left-aligned and within both maxHeight and 440 dp
        // without cropping.
        AsyncImage(
            model = Tmdb.img(logo, "w500"), contentDescription = m.title,
            contentScale = ContentScale.Fit, alignment = Alignment.CenterStart,
            modifier = Modifier.heightIn(max = maxHeight).widthIn(max = 440.dp)
        )
    } else {
        Text(
            m.title, color = Color.White, fontWeight = FontWeight.Black,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.displaySmall
        )
    }
}

/** Ligne d'infos : [état] année · type · note · méta. */
@Composable
fun MetaLine(m: Media, extra: List<String> = emptyList()) {
    val st = Server.states[m.id]
    Row(
        Modifier, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The when has no else, so an unknown state (null) shows no status text at all.
        when {
            st != null && Server.matches(st, m.type) ->
                Text("Disponible", color = Ok, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            st != null ->
                Text("Absent du serveur", color = Muted, style = MaterialTheme.typography.bodyMedium)
        }
        if (m.year.isNotBlank()) Text(m.year, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        Box(
            modifier = Modifier.background(Color.Transparent).padding(0.dp)
        ) {
            Text(
                if (m.isTv) "SÉRIE" else "FILM",
                modifier = Modifier.background(Color.White.copy(.14f), RoundedCornerShape(3.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
                color = Color.White, style = MaterialTheme.typography.labelSmall
            )
        }
        // Zero or negative ratings are hidden; others get one decimal with a French decimal comma,
        // e.g. 7.46 → "★ 7,5".
        if (m.rating > 0) Text("★ ${"%.1f".format(Locale.FRANCE, m.rating)}", color = Color.White, style = MaterialTheme.typography.bodyMedium)
        // Extra strings are appended in list order after the rating, with the same 12 dp spacing.
        extra.forEach { Text(it, color = Color.White, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** Titre/méta/synopsis du média focalisé. */
@Composable
fun Billboard(m: Media?, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.Start) {
        // For null the Column stays empty, and the LaunchedEffect below is never started.
        if (m == null) return@Column
        // A new m.key cancels the pending coroutine, so while the user scrolls quickly the 250 ms
        // delay keeps Tmdb.loadLogo from running for media that are only passed over.
        LaunchedEffect(m.key) {
            delay(250)
            Tmdb.loadLogo(m)
        }
        // Until Tmdb.logos has an entry for this media, TitleArt shows the text title.
        TitleArt(m, maxHeight = 100.dp)
        Spacer(Modifier.height(14.dp))
        MetaLine(m)
        Spacer(Modifier.height(10.dp))
        Text(
            m.overview, color = Color.White.copy(.85f),
            maxLines = 3, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Bouton : fond blanc semi-transparent au repos, fond blanc et
 * texte noir au focus.
 */
@Composable
fun NButton(text: String, icon: ImageVector?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unfocused, the button is 18 % white with white content; focused, the colours invert to black
    // on white and the button grows by 5 %.
    Button(
        onClick = onClick, modifier = modifier,
        shape = ButtonDefaults.shape(RoundedCornerShape(5.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(.18f),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ButtonDefaults.scale(focusedScale = 1.05f),
    ) {
        // The icon and its 8 dp gap are added only when an icon is given.
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * Onglet sélectionnable : fond clair et texte en gras quand il est
 * sélectionné, fond blanc et texte noir au focus.
 */
@Composable
fun Choice(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Selection changes only the resting colours, weight and border alpha; focus always shows
    // black on white, whether or not the tab is selected.
    Surface(
        onClick = onClick, modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(5.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color.White.copy(.28f) else Color.Transparent,
            contentColor = if (selected) Color.White else Muted,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        // Bordure plus marquée quand l'onglet est sélectionné.
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, Color.White.copy(alpha = if (selected) 0.7f else 0.25f)), RoundedCornerShape(5.dp))
        )
    ) {
        Text(text, modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Champ texte pour Android TV :
 *   - Surface focusable avec bordure blanche au focus ;
 *   - "OK" à la télécommande => donne le focus au champ + ouvre le clavier virtuel ;
 *   - Valider (Done) => ferme le clavier, le focus revient sur la Surface.
 */
@Composable
fun TvTextField(
    value: String, onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    autoFocus: Boolean = false,
    password: Boolean = false,
) {
    // surfaceReq is the D-pad target and the fallback for autoFocus; fieldReq drives the inner
    // text field, which can take focus only while editing.
    val surfaceReq = remember { FocusRequester() }
    val fieldReq = remember { FocusRequester() }
    // editing gates the field's canFocus and triggers the effect below; it becomes true only
    // through the Surface click.
    val editing = remember { mutableStateOf(false) }
    val ctrl = LocalSoftwareKeyboardController.current

    // A null key means this field is never stored under a key in FocusMemory; it can only be the
    // autoFocus fallback.
    RestoreFocus(surfaceReq, null, autoFocus)
    // When editing turns true, one frame passes so canFocus = true is in effect before focus moves
    // to the field, then the keyboard opens. ctrl may be null, in which case no keyboard is shown.
    LaunchedEffect(editing.value) {
        if (editing.value) { withFrameNanos { }; runCatching { fieldReq.requestFocus() }; ctrl?.show() }
    }

    Surface(
        onClick = { editing.value = true },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(5.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Card2, contentColor = Color.White,
            focusedContainerColor = Color(0xFF333333), focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, Color.White), RoundedCornerShape(5.dp))
        ),
        modifier = modifier.focusRequester(surfaceReq),
    ) {
        // Done clears editing before asking for surface focus, so the field's focus loss finds
        // editing already false. Any other focus loss ends editing through onFocusChanged. A
        // password forces KeyboardType.Password over keyboardType.
        BasicTextField(
            value = value, onValueChange = onValueChange,
            textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
            cursorBrush = SolidColor(Accent),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (password) KeyboardType.Password else keyboardType,
                imeAction = ImeAction.Done, autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onDone = {
                editing.value = false
                ctrl?.hide()
                runCatching { surfaceReq.requestFocus() }
            }),
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp)
                .focusRequester(fieldReq)
                .focusProperties { canFocus = editing.value }
                // Le champ ne reste focusable qu'en mode édition ; en perdant
                // le focus, on quitte ce mode.
                .onFocusChanged { if (!it.isFocused && editing.value) editing.value = false },
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn under the inner field only while the value is
                    // empty, and disappears at the first character.
                    if (value.isEmpty()) {
                        Text(placeholder, color = Muted, fontSize = 18.sp)
                    }
                    inner()
                }
            },
        )
    }
}

@Composable
fun Notice(text: String, modifier: Modifier = Modifier) {
    // Start padding is ContentStart, fixed by the caller-independent constant, and the end keeps a
    // 48 dp margin.
    Text(text, color = Muted, style = MaterialTheme.typography.bodyLarge, modifier = modifier.padding(start = ContentStart, top = 8.dp, end = 48.dp, bottom = 8.dp))
}
