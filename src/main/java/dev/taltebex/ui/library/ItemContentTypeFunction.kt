/*
 * Maps an index to its item's content type; null results pass straight through, unlike the
 * non-null key adapters.
 */
package dev.taltebex.ui.library

/** items 的 itemProvider 内交给 (index)->contentType 的具名类：(index) -> contentType(items[index])。 */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
