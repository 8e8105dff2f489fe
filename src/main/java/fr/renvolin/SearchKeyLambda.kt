/*
 * Turns a grid index into a key by giving the index and the item at that index to key.
 */
package fr.renvolin

class SearchKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
