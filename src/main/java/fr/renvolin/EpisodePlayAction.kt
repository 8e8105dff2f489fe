/*
 * Play callback for one episode card, which passes onPlay the current media, the selected season,
 * this episode's number and the language.
 */
package fr.renvolin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class EpisodePlayAction(
  private val onPlay: (Media, Int, Int, String) -> Unit,
  private val episode: Episode,
  private val effLang: String,
  private val mediaState: MutableState<Media>,
  private val seasonState: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        // Both states are read at click time, so a later title replacement or season switch is
        // used even though the action was remembered earlier.
        onPlay(mediaState.value, seasonState.intValue, episode.number, effLang)
    }

}
