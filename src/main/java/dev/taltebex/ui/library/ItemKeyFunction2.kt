/*
 * Same index-to-key adapter: the key comes from the item at that index.
 */
package dev.taltebex.ui.library

/** 同 ItemKeyFunction（见其类 KDoc）。 */
class ItemKeyFunction2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
