/*
 * (Song) -> Unit callback passing the given song unchanged to MainViewModel.addToQueue.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

internal class AddToQueueRef(private val viewModel: MainViewModel) : (Song) -> Unit {
    override fun invoke(song: Song) {
        viewModel.addToQueue(song)
    }
}
