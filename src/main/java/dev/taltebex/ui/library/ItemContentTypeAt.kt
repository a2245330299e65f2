/*
 * Turns a per-item content-type function into an index-based one whose result may be null.
 */
package dev.taltebex.ui.library

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
