/*
 * Looks up the item at an index and returns its content type; an index outside the list throws.
 */
package dev.taltebex.ui.player

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
