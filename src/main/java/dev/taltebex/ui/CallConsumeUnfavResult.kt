/*
 * Wraps viewModel.consumeUnfavResult as a no-argument function object, returning Unit.
 */
package dev.taltebex.ui

internal class CallConsumeUnfavResult(private val viewModel: MainViewModel) : Function0<Unit> {
    override operator fun invoke() {
        viewModel.consumeUnfavResult()
    }
}
