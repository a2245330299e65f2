/*
 * Replaces only the queue field of the view model's state with each emitted list, copying all
 * other fields unchanged.
 */
package dev.taltebex.ui

import dev.taltebex.player.QueueEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 队列更新 → 写入 state.player.queue。 */
internal class QueueCollector(private val viewModel: MainViewModel) : FlowCollector<List<QueueEntry>> {
    override suspend fun emit(value: List<QueueEntry>) {
        viewModel._state.update { it.copy(player = it.player.copy(queue = value)) }
    }
}
