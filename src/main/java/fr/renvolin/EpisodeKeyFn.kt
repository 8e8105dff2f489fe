package fr.renvolin

class EpisodeKeyFn(
  private val key: Function1<Episode, Object?>,
  private val items: List<Episode>,
) : Function1<Int, Object?> {

    override fun invoke(index: Int): Object? {
        // Index must lie within items, otherwise this throws IndexOutOfBoundsException.
        return key(items[index])
    }

}
