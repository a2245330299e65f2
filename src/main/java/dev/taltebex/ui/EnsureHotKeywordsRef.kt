/*
 * No-argument callback forwarding each call to MainViewModel.ensureHotKeywords.
 */
package dev.taltebex.ui

internal class EnsureHotKeywordsRef(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.ensureHotKeywords()
    }
}
