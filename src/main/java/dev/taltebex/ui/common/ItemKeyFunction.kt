/*
 * Builds a list item key from an index by passing the index and its song to key.
 */
package dev.taltebex.ui.common

import dev.taltebex.domain.Song

internal class ItemKeyFunction(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
