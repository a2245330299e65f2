/*
 * Another playPause forwarder, behaving exactly like PlayPauseRef and PlayPauseRef3.
 */
package dev.taltebex.ui

private class PlayPauseRef4(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.playPause()
    }
}
