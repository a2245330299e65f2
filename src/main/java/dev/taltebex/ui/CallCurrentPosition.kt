/*
 * Wraps viewModel.currentPosition as a no-argument function that returns its Long result.
 */
package dev.taltebex.ui

internal class CallCurrentPosition(private val viewModel: MainViewModel) : Function0<Long> {
    override operator fun invoke(): Long = viewModel.currentPosition()
}
