/*
 * Renders one row of a song list, switching between a selectable row during multi-select and a
 * numbered, playable row otherwise. Selection lives in the shared selected set keyed by bvid,
 * while the current-song highlight compares mediaId, so both fields must be filled for each to
 * work.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import dev.taltebex.domain.Song

internal class SongItemContent(
    private val items: List<Song>,
    private val currentMediaId: String?,
    private val isPlaying: Boolean,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val onPlay: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val onPlayNext: (Song) -> Unit,
    private val onAddToQueue: (Song) -> Unit,
    private val onFavorite: (Song) -> Unit,
    private val onDownload: ((Song) -> Unit)?,
    private val onRemoveSong: ((Song) -> Unit)?,
    private val removeSongLabel: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song = items[index]
        // Selection mode is read from shared state, so flipping it recomposes every row into the
        // other layout.
        if (selecting.value) {
            // A click toggles the bvid, removing it if present and adding it otherwise, and always
            // assigns a new set.
            SelectableSongRow(
                song = song,
                isCurrent = song.mediaId == currentMediaId,
                isPlaying = isPlaying,
                selected = song.bvid in selected.value,
                onClick = {
                    selected.value = if (song.bvid in selected.value) selected.value - song.bvid else selected.value + song.bvid
                },
            )
        } else {
            // onPlay receives songs, not items, paired with this row's index into items.
            NumberedSongRow(
                song = song,
                isCurrent = song.mediaId == currentMediaId,
                isPlaying = isPlaying,
                onClick = { onPlay(songs, index) },
                onPlayNext = onPlayNext,
                onAddToQueue = onAddToQueue,
                onFavorite = onFavorite,
                onDownload = onDownload,
                onRemoveSong = onRemoveSong,
                removeSongLabel = removeSongLabel,
            )
        }
    }
}
