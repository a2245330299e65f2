/*
 * Passes the chosen history term unchanged to MainViewModel.removeHistory.
 */
package dev.taltebex.ui

internal class RemoveHistoryRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(term: String) {
        viewModel.removeHistory(term)
    }
}
