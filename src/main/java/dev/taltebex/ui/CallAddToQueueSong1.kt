/*
 * Wraps viewModel.addToQueue as a function object, passing each song straight through.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class CallAddToQueueSong1(private val viewModel: MainViewModel) : Function1<Song, Unit> {
    override operator fun invoke(p1: Song) {
        viewModel.addToQueue(p1)
    }
}
