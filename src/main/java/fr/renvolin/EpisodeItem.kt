package fr.renvolin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class EpisodeItem(
  private val items: List<Episode>,
  private val progress: Pair<Int, Int>?,
  private val onPlay: (Media, Int, Int, String) -> Unit,
  private val effLang: String,
  private val seasonState: MutableIntState,
  private val mediaState: MutableState<Media>,
) {

    /**
     * The remember keys leave out both states, which the action reads live when clicked.
     */
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val    e = items[index]
        // progress is (season, episode); a card matches when both equal the selected season and
        // its number.
        // Marque l'épisode en cours de lecture dans la saison affichée.
        EpisodeCard(
            e,
            progress != null && progress.first == seasonState.intValue && progress.second == e.number,
            remember(onPlay, e, effLang) { EpisodePlayAction(onPlay=onPlay, episode=e, effLang=effLang, mediaState=mediaState, seasonState=seasonState) },
        )
    }

}
