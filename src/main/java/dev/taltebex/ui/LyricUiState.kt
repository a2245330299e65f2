/*
 * Models the lyric display's three states: loading, no lyrics, or lines ready for one media id.
 */
package dev.taltebex.ui

import dev.taltebex.data.lyric.LyricLine

/** 界面呈现用的歌词状态。 */
sealed interface LyricUiState {
    data object Loading : LyricUiState
    /** 没有可用歌词。 */
    data object None : LyricUiState
    /**
     * 已加载的歌词;[offsetMs] 为歌词时间偏移(毫秒),默认 0。
     */
    data class Ready(
        val mediaId: String,
        val lines: List<LyricLine>,
        val offsetMs: Long = 0,
    ) : LyricUiState
}
