/*
 * Recenters the list on the current playingIndex each time it is called, but only in FOLLOW mode,
 * so a drag or any other mode keeps the user's scroll position.
 */
package dev.taltebex.ui.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** playingIndex 变化时的挂起回调体：FOLLOW 模式下用 centerOn 把播放行
 *  移到 viewport 中心；非 FOLLOW 模式直接跳过 */
internal suspend fun followPlayingLine(
    mode: MutableState<LyricMode>,
    playingIndex: MutableIntState,
    listState: LazyListState,
    estRowPx: Int,
) {
    if (readMode(mode) != LyricMode.FOLLOW) return
    centerOn(listState, estRowPx, readPlayingIndex(playingIndex))
}
