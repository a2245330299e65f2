/*
 * Reports whether the row at a given index appears anywhere in the layout's visible items,
 * including rows that are only partly on screen.
 */
package dev.taltebex.ui.player

import androidx.compose.foundation.lazy.LazyListLayoutInfo

/** centerOn 内的挂起谓词：通过 visibleItemsInfo 查 index 是否在 viewport */
internal class IsRowVisible(
    private val index: Int,
) : suspend (LazyListLayoutInfo) -> Boolean {
    override suspend fun invoke(info: LazyListLayoutInfo): Boolean =
        info.visibleItemsInfo.any { it.index == index }
}
