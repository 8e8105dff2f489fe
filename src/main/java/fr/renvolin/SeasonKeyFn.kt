package fr.renvolin

class SeasonKeyFn(
  private val key: Function1<Season, Object?>,
  private val items: List<Season>,
) : Function1<Int, Object?> {

    override fun invoke(index: Int): Object? {
        // Index must lie within items, otherwise this throws IndexOutOfBoundsException.
        return key(items[index])
    }

}
