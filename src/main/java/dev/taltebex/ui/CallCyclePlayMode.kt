/*
 * Wraps viewModel.cyclePlayMode as a no-argument function object, returning Unit.
 */
package dev.taltebex.ui

internal class CallCyclePlayMode(private val viewModel: MainViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.cyclePlayMode()
    }
}
