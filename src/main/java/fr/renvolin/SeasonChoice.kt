/*
 * Click action for one season entry that stores this season's number in the shared selected-season
 * state.
 */
package fr.renvolin

import androidx.compose.runtime.MutableIntState

internal class SeasonChoice(
  private val season: Season,
  private val seasonState: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        seasonState.intValue = season.number
    }

}
