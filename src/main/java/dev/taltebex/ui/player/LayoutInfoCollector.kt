/*
 * Keeps selectedLine in step with whichever row centerLine reports for each new list layout, and
 * skips layouts where it reports no row.
 */
package dev.taltebex.ui.player

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** layoutInfo snapshotFlow 内的 collector 体：centerLine
 *  变化 → setter 写 selectedLine（跳过 null + 值相同跳写）*/
internal class LayoutInfoCollector(
    private val selectedLine: MutableIntState,
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(info: LazyListLayoutInfo) {
        // Comparing first means a layout pass that keeps the same center row writes nothing.
        centerLine(info)?.let { center ->
            if (center != readSelectedLine(selectedLine)) writeSelectedLine(selectedLine, center)
        }
    }
}
