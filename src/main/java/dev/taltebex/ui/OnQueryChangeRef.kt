/*
 * Forwards every query string, exactly as given, to MainViewModel.onQueryChange.
 */
package dev.taltebex.ui

internal class OnQueryChangeRef(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onQueryChange(query)
    }
}
