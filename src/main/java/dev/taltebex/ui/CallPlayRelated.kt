/*
 * Wraps viewModel.playRelated as a no-argument function object, returning Unit afterwards.
 */
package dev.taltebex.ui

internal class CallPlayRelated(private val viewModel: MainViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.playRelated()
    }
}
