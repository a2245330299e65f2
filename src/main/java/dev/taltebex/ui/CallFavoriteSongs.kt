/*
 * Wraps viewModel.favoriteSongs as a two-argument function, forwarding both lists in their order.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class CallFavoriteSongs(private val viewModel: MainViewModel) : Function2<List<Song>,List<Long>,Unit> {
    override operator fun invoke(p1: List<Song>, p2: List<Long>) {
        viewModel.favoriteSongs(p1, p2)
    }
}
