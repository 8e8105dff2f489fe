package fr.renvolin

class EpisodeContentTypeFn(
  private val contentType: Function1<Episode, Object?>,
  private val items: List<Episode>,
) : Function1<Int, Object?> {

    override fun invoke(it: Int): Object? {
        // Index must lie within items, otherwise this throws IndexOutOfBoundsException.
        return contentType(items[it])
    }

}
