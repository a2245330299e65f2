/*
 * Holds one immutable snapshot of the main screen: search query and results, history, hot
 * keywords, player and lyric state, and home-list paging flags, so any change means building a new
 * instance, such as with copy.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song
import dev.taltebex.player.PlayerState

/**
 * The defaults describe startup: the home list shows as loading from the ranking source, with no
 * songs, error, login need or further pages yet.
 */
data class MainUiState(
    val query: String = "",
    val search: SearchUiState = SearchUiState.Idle,
    val searchHistory: List<String> = emptyList(),
    /** 热搜关键词。*/
    val hotKeywords: List<String> = emptyList(),
    val player: PlayerState = PlayerState(),
    val lyric: LyricUiState = LyricUiState.None,
    val homeSource: HomeSource = HomeSource.RANKING,
    val homeSongs: List<Song> = emptyList(),
    val homeLoading: Boolean = true,
    val homeError: String? = null,
    /** 当前源需要登录但尚未登录。*/
    val homeNeedsLogin: Boolean = false,
    val homeHasMore: Boolean = false,
    val homeLoadingMore: Boolean = false,
)
