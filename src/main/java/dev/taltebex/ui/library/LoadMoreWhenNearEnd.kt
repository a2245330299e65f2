/*
 * Calls onLoadMore each time the lazy list's last visible row moves within five items of the end.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

internal suspend fun LazyListState.loadMoreWhenNearEnd(onLoadMore: () -> Unit) {
    snapshotFlow {
        val info = layoutInfo
        val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
        // With 40 items, index 35 or above yields true; snapshotFlow re-emits only on change, and
        // empty lists never trigger.
        info.totalItemsCount > 0 && lastVisible >= info.totalItemsCount - 5
    }.collect { if (it) onLoadMore() }
}
