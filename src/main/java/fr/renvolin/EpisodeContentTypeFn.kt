/*
 * Turns a per-Episode content-type function into an index-based one by reading items[index]; an
 * out-of-range index throws.
 */
package fr.renvolin

class EpisodeContentTypeFn(
  private val contentType: Function1<Episode, Any?>,
  private val items: List<Episode>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
