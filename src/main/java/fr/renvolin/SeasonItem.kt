/*
 * Renders one season of a lazy list as a Choice, marked active when its number equals the shared
 * selected season; clicking it selects that season.
 */
package fr.renvolin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

class SeasonItem(
  private val items: List<Season>,
  private val seasonState: MutableIntState,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val    s = items[index]
        // A blank name falls back to a numbered label, so season 2 with a blank name shows "Saison
        // 2".
        val    name = if (s.name.isBlank()) "Saison ${s.number}" else s.name
        val    active = s.number == seasonState.intValue
        // The SeasonChoice is remembered per season, so recompositions reuse the same action while
        // s is unchanged.
        Choice(
            name,
            active,
            remember(s) { SeasonChoice(season=s, seasonState=seasonState) },
        )
    }

}
