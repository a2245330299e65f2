/*
 * Wraps viewModel.adjustLyricOffset, forwarding the Long argument unchanged on every call.
 */
package dev.taltebex.ui

internal class CallAdjustLyricOffset(private val viewModel: MainViewModel) : Function1<Long, Unit> {
    override operator fun invoke(deltaMs: Long) {
        viewModel.adjustLyricOffset(deltaMs)
    }
}
