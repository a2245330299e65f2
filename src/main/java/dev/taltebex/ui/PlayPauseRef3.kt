/*
 * Another playPause forwarder, behaving exactly like PlayPauseRef.
 */
package dev.taltebex.ui

private class PlayPauseRef3(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playPause()
    }
}
