/*
 * Forwards each call to MainViewModel.playPause, behaving exactly like PlayPauseRef.
 */
package dev.taltebex.ui

private class PlayPauseRef2(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playPause()
    }
}
