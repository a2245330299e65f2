/*
 * Gives every playlist row one null content type after looking up its song.
 */
package dev.taltebex.ui.library

import dev.taltebex.domain.Song

internal class PlaylistDetailItemContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
