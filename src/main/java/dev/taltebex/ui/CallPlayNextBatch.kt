/*
 * Wraps viewModel.playNextBatch as a function object, passing the whole song list unchanged.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class CallPlayNextBatch(private val viewModel: MainViewModel) : Function1<List<Song>,Unit> {
    override operator fun invoke(songs: List<Song>) {
        viewModel.playNextBatch(songs)
    }
}
