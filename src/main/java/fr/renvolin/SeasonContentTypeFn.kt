package fr.renvolin

class SeasonContentTypeFn(
  private val contentType: Function1<Season, Object?>,
  private val items: List<Season>,
) : Function1<Int, Object?> {

    override fun invoke(it: Int): Object? {
        // Index must lie within items, otherwise this throws IndexOutOfBoundsException.
        return contentType(items[it])
    }

}
