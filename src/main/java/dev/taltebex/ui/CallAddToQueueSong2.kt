/*
 * Wraps viewModel.addToQueue as a function object, doing the same as CallAddToQueueSong1.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class CallAddToQueueSong2(private val viewModel: MainViewModel) : Function1<Song, Unit> {
    override operator fun invoke(p1: Song) {
        viewModel.addToQueue(p1)
    }
}
