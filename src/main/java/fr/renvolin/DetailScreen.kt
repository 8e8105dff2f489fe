/*
 * Shows the detail page of one title and hands the chosen playback (media, season, episode,
 * language code) to onPlay. On entry, one effect checks the server's liveness while it fetches
 * TMDB details; those details replace the initial media and supply the seasons, genres, runtime
 * and logo. A second effect reloads the episode list whenever the selected season or the details
 * change. The language choice and saved progress come from Prefs, and focus goes to the Play
 * button one frame after the screen appears.
 */
package fr.renvolin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Fiche détail : backdrop, méta, actions Lecture/langue.
 * Séries : saisons et épisodes via TMDB.
 */
@Composable
fun DetailScreen(initial: Media, onPlay: (Media, Int?, Int?, String) -> Unit) {
    // Starts as the passed item and is replaced by the TMDB version once details arrive, so the
    // title, backdrop and overview can change after first display.
    val mediaState = remember { mutableStateOf(initial) }
    var media by mediaState
    // Stays null when TMDB is disabled or its call fails; everything derived from it (seasons,
    // genres, runtime, logo) is then hidden.
    val detailsState = remember { mutableStateOf<Details?>(null) }
    var details by detailsState
    // Gates the manual season/episode picker, so that it does not appear before TMDB has had its
    // chance to supply real seasons.
    var metaLoaded by remember { mutableStateOf(false) }
    // Starts true so the "unreachable" hint does not show before the check has answered.
    val serverAliveState = remember { mutableStateOf(true) }
    val serverAlive by serverAliveState
    // Null means the server catalogue has no entry for this id; the hint logic below treats that
    // as no mismatch.
    val availability = Server.states[initial.id]

    // Runs once per entry into the screen. The availability check is launched as a child coroutine
    // so it does not wait on TMDB, and runCatching turns a TMDB exception into no details.
    LaunchedEffect(Unit) {
        launch { checkAvailability(initial, serverAliveState, detailsState, mediaState) }
        if (Tmdb.enabled) {
            // A failed call yields null, so let is skipped and details and media keep their
            // earlier values.
            runCatching { Tmdb.details(initial.type, initial.id) }.getOrNull()?.let {
                details = it
                media = it.media
            }
            // Set whether or not the fetch succeeded, so a failed lookup still falls through to
            // the manual picker.
            metaLoaded = true
        } else {
            metaLoaded = true
        }
    }

    // Read once; first is used as a season and second as an episode below, and null means nothing
    // is saved for this title.
    val progress       = remember { Prefs.progress(initial) }
    // Langues proposées : celles du catalogue serveur ; sans catalogue
    // (ou catalogue vide), vf et vostfr.
    val advertised     = availability?.languages?.takeIf { it.isNotEmpty() }
    // Vide = « Auto ».
    val options        = listOf("") + (advertised ?: listOf("vf", "vostfr"))
    // Clicking a language updates this state and also writes Prefs.lang.
    var lang           by remember { mutableStateOf(Prefs.lang) }
    // Langue enregistrée absente des options : repli sur Auto.
    val langResolved   = if (lang in options) lang else ""

    // An empty list routes the episode section to the manual steppers once metaLoaded is true.
    val seasons        = details?.seasons ?: emptyList()
    // Opens on the saved season, else 1; saved progress (2, 5) opens on season 2.
    val seasonState    = remember { mutableIntStateOf(progress?.first ?: 1) }
    var season         by seasonState
    // Used only by the manual picker; the TMDB episode row plays the card's own number.
    var fallbackEpisode by remember { mutableIntStateOf(progress?.second ?: 1) }
    var episodes       by remember { mutableStateOf<List<Episode>>(emptyList()) }
    // Refreshed from the value that toggleMyList returns on each click.
    var inMyList       by remember { mutableStateOf(Prefs.inMyList(initial)) }

    // Re-runs when the user picks another season and when details first arrive. Films and missing
    // details skip the call, and a failed fetch leaves an empty row.
    LaunchedEffect(season, details) {
        if (!media.isTv || details == null) return@LaunchedEffect
        val fetched = runCatching { Tmdb.season(initial.id, season) }
        // A restarted effect has cancelled this one: its newer fetch fills the row, not this one.
        ensureActive()
        episodes = fetched.getOrDefault(emptyList())
    }

    // Focus sur Lecture, une frame après le montage.
    val playFocus = remember { FocusRequester() }
    // withFrameNanos waits one frame so the Play button's focusRequester is attached; requestFocus
    // throws if it is not, and runCatching absorbs that.
    LaunchedEffect(Unit) {
        withFrameNanos {}
        runCatching { playFocus.requestFocus() }
    }

    Box(Modifier.fillMaxSize()) {
        // Drawn first in the Box so the scrolling column is layered over it.
        Backdrop(media.backdrop, 1.15f, true)
        // Colonne scrollable : titre, méta, synopsis, statut serveur,
        // actions, puis saisons/épisodes pour les séries.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 64.dp, top = 52.dp, end = 48.dp, bottom = 48.dp),
        ) {
            Box(Modifier.fillMaxWidth(0.55f)) { TitleArt(media, 120.dp, details?.logo) }
            Spacer(Modifier.height(18.dp))
            // listOfNotNull drops absent parts: a series with a 45-minute runtime and 3 seasons
            // gives "45 min / épisode" and "3 saisons", and one with no details gives nothing.
            MetaLine(media, listOfNotNull(
                details?.runtime?.let { fmtRuntime(it, media.isTv) },
                seasons.takeIf { it.isNotEmpty() }
                    ?.let { if (it.size == 1) "1 saison" else "${it.size} saisons" },
            ))
            // ["Drame", "Crime"] is shown as "Drame · Crime"; a missing or empty list hides both
            // the spacer and the text.
            details?.genres?.takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.height(6.dp))
                Text(it.joinToString(" · "), color = Muted, style = MaterialTheme.typography.bodyMedium)
            }
            if (media.overview.isNotBlank()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    media.overview, color = Color.White.copy(alpha = 0.9f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 5, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(0.55f),
                )
            }

            // Statut serveur / catalogue.
            val streamHint = when {
                // The first true branch wins: a missing server configuration is reported before
                // reachability, and a catalogue mismatch only when the server answered.
                !Server.configured -> "Aucun serveur configuré (Réglages)."
                !serverAlive       -> "Serveur injoignable : vérifie l'adresse dans Réglages."
                // Only a known catalogue entry for which Server.matches returns false against
                // media.type shows this; a title absent from the catalogue shows no hint.
                availability != null && !Server.matches(availability, media.type) ->
                    "Ce titre n'est pas sur ton serveur."
                else               -> null
            }
            if (streamHint != null) {
                Spacer(Modifier.height(10.dp))
                Text(streamHint, color = Accent, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            }

            Spacer(Modifier.height(24.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For series, both the label and the target come from saved progress, not from the
                // season selected below: progress (2, 5) shows "Reprendre S2:É5", and no progress
                // plays S1:É1. Films pass null for both season and episode.
                NButton(
                    if (!media.isTv) "Lecture"
                    else progress?.let { "Reprendre S${it.first}:É${it.second}" } ?: "Lecture S1:É1",
                    Icons.Default.PlayArrow,
                    { if (media.isTv) onPlay(media, progress?.first ?: 1, progress?.second ?: 1, langResolved)
                      else onPlay(media, null, null, langResolved) },
                    modifier = Modifier.focusRequester(playFocus),
                )
                NButton(
                    "Ma liste", if (inMyList) Icons.Default.Check else Icons.Default.Add,
                    { inMyList = Prefs.toggleMyList(media) },
                )
                Spacer(Modifier.width(12.dp))
                // The highlighted choice compares against langResolved, so a stored language that
                // is no longer offered shows Auto as selected.
                options.forEach { l -> Choice(langLabel(l), langResolved == l, { lang = l; Prefs.lang = l }) }
            }

            if (media.isTv) {
                Spacer(Modifier.height(34.dp))
                Text("Épisodes", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // Seasons known: season chips and episode cards. TMDB done but no seasons:
                // steppers. Still loading: nothing.
                when {
                    seasons.isNotEmpty() -> {
                        LazyRow(
                            contentPadding = PaddingValues(vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Keyed by season number, so the season numbers in the list must be
                            // unique.
                            items(seasons.size, key = { seasons[it].number }) { SeasonItem(seasons, seasonState).invoke(this, it) }
                        }
                        LazyRow(
                            contentPadding = PaddingValues(start = 0.dp, top = 6.dp, end = 48.dp, bottom = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // A card plays the currently selected season. The DERNIER VU badge
                            // marks the saved (season, episode) only.
                            items(episodes.size, key = { episodes[it].number }) {
                                EpisodeItem(episodes, progress, onPlay, langResolved, seasonState, mediaState).invoke(this, it)
                            }
                        }
                    }
                    metaLoaded -> {
                        // Saisons inconnues : choix manuel de la saison et de l'épisode.
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Stepper("Saison", season) { season = it }
                            Spacer(Modifier.width(16.dp))
                            Stepper("Épisode", fallbackEpisode) { fallbackEpisode = it }
                            Spacer(Modifier.width(16.dp))
                            NButton(
                                "Lire S$season:É$fallbackEpisode", Icons.Default.PlayArrow,
                                { onPlay(media, season, fallbackEpisode, langResolved) },
                            )
                        }
                    }
                    // !metaLoaded : rien ne s'affiche tant que TMDB n'a pas répondu.
                }
            }
        }
    }
}

@Composable
private fun Stepper(label: String, value: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = Muted)
        // Minus ignores presses at 1, so the value never drops below 1; plus has no upper bound,
        // and whatever value it reaches goes straight to onPlay.
        Choice("−", false, { if (value > 1) onChange(value - 1) })
        Text("$value", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Choice("+", false, { onChange(value + 1) })
    }
}

@Composable
internal fun EpisodeCard(ep: Episode, last: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.width(264.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The still is loaded through Tmdb.img at the w300 size and cropped to fill the 16:9 card.
        FocusCard(null, false, onClick, Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            AsyncImage(
                Tmdb.img(ep.still, "w300"), ep.name, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            if (last) {
                Pill("DERNIER VU", Accent, Modifier.align(Alignment.TopStart).padding(6.dp))
            }
            // The runtime pill appears only when the episode reports one.
            ep.runtime?.let {
                Pill("$it min", Color.Black.copy(alpha = 0.7f), Modifier.align(Alignment.BottomEnd).padding(6.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "${ep.number}. ${ep.name}", color = Color.White, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall,
        )
        Text(
            ep.overview, color = Muted, maxLines = 2, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Libellé d'une langue ; valeur vide = Auto. */
fun langLabel(l: String): String = when (l) {
    "" -> "Auto"
    "vostfr" -> "VOSTFR"
    else -> l.uppercase()
}

/** « 2 h 08 » ou « 45 min », suivi de « / épisode » pour une série. */
private fun fmtRuntime(min: Int, tv: Boolean): String {
    // 128 gives "2 h 08" (128 / 60 = 2, 128 % 60 = 8, padded to two digits), 60 gives "1 h 00",
    // and 45 gives "45 min".
    val base = if (min >= 60) "${min / 60} h ${"%02d".format(min % 60)}" else "$min min"
    return if (tv) "$base / épisode" else base
}
