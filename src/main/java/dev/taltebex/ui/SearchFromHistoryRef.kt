/*
 * Passes the chosen history term unchanged to MainViewModel.searchFromHistory.
 */
package dev.taltebex.ui

internal class SearchFromHistoryRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(term: String) {
        viewModel.searchFromHistory(term)
    }
}
