/*
 * Wraps viewModel.playPause as a no-argument function object, returning Unit.
 */
package dev.taltebex.ui

internal class CallPlayPause1(private val viewModel: MainViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.playPause()
    }
}
