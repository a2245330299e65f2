/*
 * Same forwarding as AddToQueueRef: the song goes straight to MainViewModel.addToQueue.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

private class AddToQueueRef4(private val viewModel: MainViewModel) : (Song) -> Unit {
    override fun invoke(song: Song) {
        viewModel.addToQueue(song)
    }
}
