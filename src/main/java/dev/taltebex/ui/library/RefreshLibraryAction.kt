/*
 * Adapts the view model's refresh call into a no-argument click callback.
 */
package dev.taltebex.ui.library

class RefreshLibraryAction(private val viewModel: LibraryViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
