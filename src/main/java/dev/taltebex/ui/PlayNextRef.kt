/*
 * (Song) -> Unit callback passing the given song unchanged to MainViewModel.playNext.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class PlayNextRef(private val viewModel: MainViewModel) : (Song) -> Unit {
    override fun invoke(song: Song) {
        viewModel.playNext(song)
    }
}
