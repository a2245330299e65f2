/*
 * Turns a per-item key function into an index-based one; an index outside items throws.
 */
package dev.taltebex.ui.library

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
