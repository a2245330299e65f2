/*
 * Same forwarding as PlayNextRef: the song goes straight to MainViewModel.playNext.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

private class PlayNextRef4(private val viewModel: MainViewModel) : (Song) -> Unit {
    override fun invoke(song: Song) {
        viewModel.playNext(song)
    }
}
