/*
 * Adapts a per-item key function to take a list index instead of an item.
 */
package dev.taltebex.ui.library

private class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
