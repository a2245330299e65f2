/*
 * No-argument callback that triggers MainViewModel.search on each invoke.
 */
package dev.taltebex.ui

internal class SearchRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.search()
    }
}
