/*
 * Wraps viewModel.favoriteSongs as a two-argument function, forwarding both lists in their order.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class CallFavoriteSongs(private val viewModel: MainViewModel) : Function2<List<Song>,List<Long>,Unit> {
    override operator fun invoke(songs: List<Song>, folderIds: List<Long>) {
        viewModel.favoriteSongs(songs, folderIds)
    }
}
