/*
 * Wraps viewModel.playNext as a function object, doing the same as CallPlayNextSong1.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class CallPlayNextSong2(private val viewModel: MainViewModel) : Function1<Song, Unit> {
    override operator fun invoke(p1: Song) {
        viewModel.playNext(p1)
    }
}
