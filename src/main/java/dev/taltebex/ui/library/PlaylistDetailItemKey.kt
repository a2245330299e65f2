/*
 * Adapts an (index, song) key function to the index-only form lazy lists take.
 */
package dev.taltebex.ui.library

import dev.taltebex.domain.Song

internal class PlaylistDetailItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
