/*
 * Calls onLoadMore each time the collected flow emits true and ignores false values.
 */
package dev.taltebex.ui.common

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val onLoadMore: () -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            onLoadMore()
        }
    }
}
