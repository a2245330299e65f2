/*
 * Hands the integer straight to MainViewModel.setSleepTimer, with no range check of its own.
 */
package dev.taltebex.ui

internal class SetSleepTimerRef(private val viewModel: MainViewModel) : (Int) -> Unit {
    override fun invoke(value: Int) {
        viewModel.setSleepTimer(value)
    }
}
