/*
 * Lists the states of a song search: idle, loading, a paged list of results, or an error.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

sealed interface SearchUiState {
    data object Idle : SearchUiState
    /**
     * May carry the prior Result; null when there is none.
     */
    data class Loading(val previous: Result? = null) : SearchUiState
    data class Result(
        val songs: List<Song>,
        val keyword: String = "",
        val page: Int = 1,
        val hasMore: Boolean = false,
        val loadingMore: Boolean = false,
    ) : SearchUiState
    data class Error(val message: String) : SearchUiState
}
