package fr.renvolin

/**
 * Every index maps to a null content type, so all items share one type.
 */
class SearchContentTypeLambda(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index] // index is still checked against the list; there is no content type
        return null
    }
}
