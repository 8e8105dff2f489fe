package fr.renvolin

/**
 * Wraps a key function so the grid can call it with an index alone.
 */
class MyListKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
