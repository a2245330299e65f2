/*
 * Adapts MainViewModel.moveInQueue into a (from, to) callback; both indices pass through
 * unchanged.
 */
package dev.taltebex.ui

/** Moves a queue item from one index to another. */
internal class MoveInQueueRef(private val viewModel: MainViewModel) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        viewModel.moveInQueue(from, to)
    }
}
