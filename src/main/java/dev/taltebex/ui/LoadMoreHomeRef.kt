/*
 * Callback forwarding each call to MainViewModel.loadMoreHome; it keeps no state besides the view
 * model.
 */
package dev.taltebex.ui

internal class LoadMoreHomeRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreHome()
    }
}
