/*
 * Returns a null content type for every search result after indexing items.
 */
package dev.taltebex.ui.library

import dev.taltebex.domain.Song

private class SearchResultsItemContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
