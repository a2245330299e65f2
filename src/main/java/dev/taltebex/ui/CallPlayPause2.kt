/*
 * Wraps viewModel.playPause as a no-argument function, the same as CallPlayPause1.
 */
package dev.taltebex.ui

internal class CallPlayPause2(private val viewModel: MainViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.playPause()
    }
}
