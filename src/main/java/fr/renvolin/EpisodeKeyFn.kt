/*
 * Turns a per-Episode key function into an index-based one by looking up items[index].
 */
package fr.renvolin

class EpisodeKeyFn(
  private val key: Function1<Episode, Any?>,
  private val items: List<Episode>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
