/*
 * Function object that forwards each call to MainViewModel.playPause.
 */
package dev.taltebex.ui

internal class PlayPauseRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playPause()
    }
}
