/*
 * Adapts a per-item key function to index lookup; an out-of-range index throws from the list
 * access.
 */
package dev.taltebex.ui.library

/**
 * items 的 itemProvider 内交给 (index)->key 的具名类：
 * (index) -> key(items[index])。
 */
class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
