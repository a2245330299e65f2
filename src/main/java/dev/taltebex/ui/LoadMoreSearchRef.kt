/*
 * Forwards each call to MainViewModel.loadMoreSearch, holding only the view model reference.
 */
package dev.taltebex.ui

internal class LoadMoreSearchRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreSearch()
    }
}
