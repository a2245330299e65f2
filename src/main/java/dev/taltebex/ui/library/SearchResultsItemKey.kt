/*
 * Adapts an (index, song) key function to the index-only lookup for search results.
 */
package dev.taltebex.ui.library

import dev.taltebex.domain.Song

private class SearchResultsItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
