/*
 * Each invoke reads the position anew from MainViewModel.currentPosition, never caching it.
 */
package dev.taltebex.ui

/** Supplies the current playback position on demand. */
internal class CurrentPositionRef(private val viewModel: MainViewModel) : () -> Long {
    override fun invoke(): Long = viewModel.currentPosition()
}
