/*
 * Turns an item key function into an index-based one over a list.
 */
package dev.taltebex.ui.player

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
