/*
 * Turns a per-Season content-type function into an index-based one by reading items[index]; an
 * out-of-range index throws.
 */
package fr.renvolin

class SeasonContentTypeFn(
  private val contentType: Function1<Season, Any?>,
  private val items: List<Season>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
