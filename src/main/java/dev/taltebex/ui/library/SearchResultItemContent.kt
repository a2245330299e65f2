/*
 * Renders one row of a lazy song list by turning a row index into a NumberedSongRow. The
 * constructor holds the list data, playback state and action callbacks, and invoke is called once
 * per index with that index.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.taltebex.domain.Song

internal class SearchResultItemContent(
    private val items: List<Song>,
    private val currentMediaId: String,
    private val isPlaying: Boolean,
    private val onPlay: (List<Song>, Int) -> Unit,
    private val filtered: List<Song>,
    private val onPlayNext: (Song) -> Unit,
    private val onAddToQueue: (Song) -> Unit,
    private val onFavorite: (Song) -> Unit,
    private val onDownload: (Song) -> Unit,
    private val onRemove: (Song) -> Unit,
    private val removeSongLabel: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or this lookup throws.
        val song = items[index]
        // Only a song whose mediaId equals currentMediaId is marked current, while isPlaying goes
        // to every row unchanged.
        val isCurrent = song.mediaId == currentMediaId
        // Plays the filtered list starting at this row's position
        val onPlayRow = remember(onPlay, filtered, index) { { onPlay(filtered, index) } }
        // The remembered click lambda keeps its identity until onPlay, filtered or index changes,
        // so the row receives a stable onClick across recompositions.
        NumberedSongRow(
            song = song,
            isCurrent = isCurrent,
            isPlaying = isPlaying,
            onClick = onPlayRow,
            onPlayNext = onPlayNext,
            onAddToQueue = onAddToQueue,
            onFavorite = onFavorite,
            onDownload = onDownload,
            onRemoveSong = onRemove,
            removeSongLabel = removeSongLabel,
        )
    }
}
