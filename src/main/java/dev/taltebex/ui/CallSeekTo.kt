/*
 * Wraps viewModel.seekTo as a function object, forwarding the Long argument unchanged.
 */
package dev.taltebex.ui

internal class CallSeekTo(private val viewModel: MainViewModel) : Function1<Long, Unit> {
    override operator fun invoke(ms: Long) {
        viewModel.seekTo(ms)
    }
}
