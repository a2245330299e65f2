/*
 * Adapts MainViewModel.removeFromQueue into a plain (Int) -> Unit function object.
 */
package dev.taltebex.ui

/** Removes the item at the given index from the player queue. */
internal class RemoveFromQueueRef(private val viewModel: MainViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.removeFromQueue(index)
    }
}
