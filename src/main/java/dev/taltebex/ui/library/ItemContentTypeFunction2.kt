/*
 * Identical index adapter for content types, reading the list given at construction.
 */
package dev.taltebex.ui.library

/** 见 ItemContentTypeFunction 类 KDoc。 */
class ItemContentTypeFunction2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
