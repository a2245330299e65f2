/*
 * Replaces only the queue field of the view model's state with each emitted list, copying all
 * other fields unchanged.
 */
package dev.taltebex.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 队列更新 → 写入 state.queue。 */
internal class QueueCollector(private val viewModel: MainViewModel) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        viewModel._state.update { it.copy(queue = value) }
    }
}
