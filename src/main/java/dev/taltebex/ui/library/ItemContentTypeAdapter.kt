/*
 * Adapts a per-item content-type function to take a list index, looking up items[index] first.
 */
package dev.taltebex.ui.library

private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
