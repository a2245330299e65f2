/*
 * Wraps viewModel.playFromHistory as a function object, passing each song straight through.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class CallPlayFromHistory(private val viewModel: MainViewModel) : Function1<Song, Unit> {
    override operator fun invoke(song: Song) {
        viewModel.playFromHistory(song)
    }
}
