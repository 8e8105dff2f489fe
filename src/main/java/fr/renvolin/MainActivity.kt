/*
 * Hosts the app's single Compose tree and its navigation. The activity initializes Prefs, then
 * draws App, with a splash over it on a fresh launch. App keeps three pieces of state: the
 * selected Tab, a stack of opened Media whose top entry is shown as a detail screen, and whether
 * the catalog picker is up. From these and Account.state it shows the login screen, the picker, a
 * detail screen, or a tab screen with the side Rail drawn over it. Back pops the stack before
 * returning to Home, and switching tabs clears FocusMemory.key, which the Rail uses to send focus
 * back to the content.
 */
package fr.renvolin

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.SurfaceDefaults
import androidx.tv.material3.Text
import coil3.compose.AsyncImage

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefs.init runs before setContent, so every composable below finds Prefs ready.
        Prefs.init(this)
        // savedInstanceState is null only on the first creation, so a recreated activity skips the
        // splash.
        val freshLaunch = savedInstanceState == null
        setContent {
            CineTheme {
                // rememberSaveable keeps the dismissed state across recreation, so the splash
                // never comes back once its callback has run.
                var showSplash by rememberSaveable { mutableStateOf(freshLaunch) }
                Box(Modifier.fillMaxSize()) {
                    App()
                    // Drawn after App in the same Box, so it covers the content while App composes
                    // and loads underneath.
                    if (showSplash) Splash { showSplash = false }
                }
            }
        }
    }
}

@Composable
fun App() {
    val context = LocalContext.current
    // With no server configured the app opens on Settings; the choice is saveable, so a recreation
    // keeps the current tab.
    val tab = rememberSaveable { mutableStateOf(if (Server.configured) Tab.Home else Tab.Settings) }
    // Plain remember: the opened detail screens are kept only while this composition lives, unlike
    // the tab.
    val stack = remember { mutableStateListOf<Media>() }
    // Starts true, so when Tmdb is enabled the catalog picker is the first screen shown.
    val showCatalogs = rememberSaveable { mutableStateOf(true) }

    // Records the media in history, saves the season and episode as progress when both are given,
    // then starts StreamActivity. The title for a series reads, for example, "Title · S2:É5" for
    // season 2, episode 5. When season or episode is null, the extras fall back to 1.
    fun play(media: Media, season: Int?, episode: Int?, sourceUrl: String) {
        Prefs.addHistory(media)
        if (season != null && episode != null) Prefs.setProgress(media, season, episode)
        val title = if (media.isTv) "${media.title} · S$season:É$episode" else media.title
        context.startActivity(
            Intent(context, StreamActivity::class.java)
                .putExtra("url", Server.playUrl(media, season, episode, sourceUrl))
                .putExtra("title", title)
                .putExtra("media", media.toJson().toString())
                .putExtra("season", season ?: 1)
                .putExtra("episode", episode ?: 1)
        )
    }

    // Keyed on Unit, so the session check runs once per composition and not on each recomposition.
    LaunchedEffect(Unit) { Account.refresh() }
    // Switching sections forgets the remembered focus target.
    fun select(t: Tab) {
        // Re-selecting the current tab changes nothing, so the memorized focus key survives.
        if (t != tab.value) {
            FocusMemory.key = null
            tab.value = t
        }
    }

    // The community tab only exists for accounts: bounce if the session goes away while on it.
    LaunchedEffect(tab.value, Account.state) {
        // Unknown is excluded, so a session check that is still pending does not push the user off
        // Community. The effect re-runs whenever the tab or the account state changes.
        if (tab.value == Tab.Community && Account.state != Account.State.LoggedIn &&
            Account.state != Account.State.Unknown
        ) select(Tab.Home)
    }

    // Back is intercepted only while there is a detail screen to pop or the user is outside Home.
    // On Home with an empty stack the activity's default back behaviour applies.
    val canGoBack = stack.isNotEmpty() || tab.value != Tab.Home
    BackHandler(enabled = canGoBack) {
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) else select(Tab.Home)
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RectangleShape,
        colors = SurfaceDefaults.colors(containerColor = Bg, contentColor = Color.White),
    ) {
        // Composed ahead of every branch below, so it is present whatever screen is shown.
        UpdatePrompt()

        when {
            // Draws nothing until the session state is known.
            Account.state == Account.State.Unknown -> {} // still checking the session
            Account.state == Account.State.NeedLogin ->
                LoginScreen(onServerSettings = {
                    // Skip login and open the settings.
                    Account.bypass()
                    select(Tab.Settings)
                })

            // When Tmdb is disabled the flag is ignored and the normal content is shown.
            showCatalogs.value && Tmdb.enabled -> {
                // Back from the picker only counts if a catalog is already applied.
                BackHandler(enabled = CurrentCatalog.value != null) { showCatalogs.value = false }
                // Picking the catalog already applied only closes the picker. Any other choice is
                // saved and clears the cached browse data and trending results before the picker
                // closes and Home is selected.
                CatalogScreen(CurrentCatalog.value, onPick = { picked ->
                    if (CurrentCatalog.value?.id != picked.id) {
                        // Different catalog: save it and reset the browse and search data.
                        Prefs.setCatalog(picked)
                        CurrentCatalog.value = picked
                        BrowseData.reset()
                        SearchData.trending = emptyList()
                    }
                    showCatalogs.value = false
                    select(Tab.Home)
                })
            }

            else -> {
                val current = stack.lastOrNull()
                if (current != null) {
                    // key() gives each media its own DetailScreen state. Opening another item
                    // therefore starts fresh, and popping back rebuilds the previous screen.
                    key(current.key) {
                        DetailScreen(initial = current, onPlay = ::play)
                    }
                } else {
                    // Content fills the Box and the Rail comes after it, so the rail overlays the
                    // left edge.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // Content fills the screen; the rail is drawn over it on the left.
                        when (tab.value) {
                            // Every tab screen opens an item the same way, by pushing it onto the
                            // stack.
                            Tab.Home -> BrowseScreen(Tab.Home, onOpen = { stack.add(it) })
                            Tab.Movies -> BrowseScreen(Tab.Movies, onOpen = { stack.add(it) })
                            Tab.Series -> BrowseScreen(Tab.Series, onOpen = { stack.add(it) })
                            Tab.Search -> SearchScreen(onOpen = { stack.add(it) })
                            Tab.MyList -> MyListScreen(onOpen = { stack.add(it) })
                            Tab.Community -> CommunityScreen(onOpen = { stack.add(it) })
                            // Saving the settings returns to Home; the catalog action reopens the
                            // picker.
                            Tab.Settings -> SettingsScreen(
                                onSaved = { select(Tab.Home) },
                                onCatalog = { showCatalogs.value = true },
                            )
                        }
                        Rail(
                            current = tab.value,
                            onCatalog = { showCatalogs.value = true },
                            onSelect = { select(it) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * BoxScope receiver so the rail can align itself to the centre-start of the parent Box.
 */
@Composable
fun BoxScope.Rail(
    current: Tab,
    onCatalog: () -> Unit,
    onSelect: (Tab) -> Unit,
) {
    // Expands while any of its items holds focus,
    // returns to a narrow icon-only rail otherwise.
    val expanded = remember { mutableStateOf(false) }
    // Animates between 300dp when expanded and RailWidth when collapsed.
    val width by animateDpAsState(if (expanded.value) 300.dp else RailWidth, label = "rail")
    // Brings focus to the active section's icon once the rail opens.
    val focusTarget = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Focus entering any item expands the rail, and this then moves focus to the active section.
    // runCatching absorbs the exception requestFocus throws when no item holds the requester, for
    // example when the current tab is Community but is no longer listed.
    LaunchedEffect(expanded.value) {
        if (expanded.value) runCatching { focusTarget.requestFocus() }
    }
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .fillMaxHeight()
            .width(width)
            .background(
                if (expanded.value) {
                    // Expanded: opaque black that stays nearly opaque up to 70% of the width, then
                    // fades out so the content stays readable behind the labels.
                    Brush.horizontalGradient(
                        0f to Color.Black,
                        0.7f to Color.Black.copy(alpha = 0.92f),
                        1f to Color.Transparent,
                    )
                } else {
                    // Collapsed: a lighter tint fading to transparent.
                    Brush.horizontalGradient(0f to Color.Black.copy(alpha = 0.7f), 1f to Color.Transparent)
                },
            )
            .onFocusChanged { expanded.value = it.hasFocus }
            // Right leaves the rail: return to the memorized card, else let the
            // focus system move right.
            .onPreviewKeyEvent {
                // Only a Right key-down is considered. It is consumed when the memorized card or a
                // spatial move takes focus; otherwise false lets the event go on. Key-ups and
                // other keys are never consumed.
                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionRight) {
                    FocusMemory.restore() || focusManager.moveFocus(FocusDirection.Right)
                } else false
            }
            .focusGroup(),
    ) {
        // Brand mark: the cone icon when collapsed, the full logo when expanded.
        Image(
            painter = painterResource(if (expanded.value) R.drawable.brand_logo else R.drawable.brand_cone),
            contentDescription = "Korneto",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 20.dp, top = 22.dp)
                .height(if (expanded.value) 34.dp else 30.dp),
        )
        // Items are centred vertically with 6dp gaps. The column is 220dp wide when expanded,
        // narrower than the 300dp rail, leaving the faded edge empty.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(if (expanded.value) 220.dp else RailWidth)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            // Catalog picker: first entry, only when TMDB is enabled.
            if (Tmdb.enabled) {
                // Falls back to "Catalogue" when no catalog is applied; this entry is never marked
                // selected.
                val catalog = CurrentCatalog.value
                RailItem(
                    label = catalog?.name ?: "Catalogue",
                    selected = false,
                    expanded = expanded.value,
                    modifier = Modifier,
                    onClick = onCatalog,
                    icon = {
                        if (!catalog?.logo.isNullOrBlank()) {
                            // The logo is shown only when it is non-blank. With no catalog,
                            // catalog?.logo is null, so the grid icon below is used instead.
                            AsyncImage(
                                model = Tmdb.img(catalog?.logo, "w92"),
                                contentDescription = catalog?.name,
                                modifier = Modifier.size(24.dp).clip(RoundedCornerShape(5.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(CineIcons.Grid, "Catalogue", modifier = Modifier.size(24.dp))
                        }
                    },
                )
            }
            // Community only for logged-in accounts.
            for (item in Tab.entries.filter { it != Tab.Community || Account.state == Account.State.LoggedIn }) {
                // Only the active item gets focusTarget, so the expansion effect focuses exactly
                // that entry.
                val active = item == current
                RailItem(
                    label = item.label,
                    selected = active,
                    expanded = expanded.value,
                    modifier = if (item == current) Modifier.focusRequester(focusTarget) else Modifier,
                    onClick = {
                        // Clicking the active section returns focus to the content;
                        // any other item switches sections.
                        if (item == current) {
                            // If no memorized card can take focus, focus moves right from the rail
                            // into the content.
                            if (!FocusMemory.restore()) focusManager.moveFocus(FocusDirection.Right)
                        } else onSelect(item)
                    },
                    icon = { Icon(item.icon, item.label, modifier = Modifier.size(24.dp)) },
                )
            }
        }
    }
}

/** Rail entry: icon, plus the label when the rail is expanded (bold when selected). */
@Composable
private fun RailItem(
    label: String,
    selected: Boolean,
    expanded: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // Focus is shown by a white container with black content rather than by scaling (focusedScale
    // 1). Unselected items use the Muted content colour.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = if (selected) Color.White else Muted,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            // The spacer and label are composed only when expanded, so the collapsed rail shows
            // icons alone.
            if (expanded) {
                Spacer(modifier = Modifier.width(18.dp))
                Text(
                    text = label,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
        // Active indicator only while the rail is collapsed.
        if (selected && !expanded) {
            // A 16×3dp Accent bar at the bottom centre marks the active section while labels are
            // hidden.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 3.dp)
                    .width(16.dp)
                    .height(3.dp)
                    .background(Accent, RoundedCornerShape(2.dp)),
            )
        }
    }
}
