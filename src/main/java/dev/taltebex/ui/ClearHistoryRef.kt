/*
 * No-argument callback forwarding each call to MainViewModel.clearHistory.
 */
package dev.taltebex.ui

internal class ClearHistoryRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearHistory()
    }
}
