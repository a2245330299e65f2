/*
 * Renders one song row for a lazy list index. It looks up the song in items, marks the row current
 * when its mediaId equals currentMediaId, and passes the action callbacks straight to SongRow.
 * Tapping play sends songs, not items, with the row index, so the two lists must line up for the
 * intended song to start. isPlaying is shared by every row.
 */
package dev.taltebex.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.taltebex.domain.Song

internal class SongItemContent(
    private val items: List<Song>,
    private val currentMediaId: String,
    private val onPlay: (List<Song>, Int) -> Unit,
    private val songs: List<Song>,
    private val showPlayButton: Boolean,
    private val isPlaying: Boolean,
    private val onPlayNext: (Song) -> Unit,
    private val onAddToQueue: (Song) -> Unit,
    private val onFavorite: ((Song) -> Unit)?,
    private val onDownload: ((Song) -> Unit)?,
    private val onRemove: ((Song) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song = items[index]
        SongRow(
            song = song,
            onPlay = { onPlay(songs, index) },
            showPlayButton = showPlayButton,
            isCurrent = song.mediaId == currentMediaId,
            isPlaying = isPlaying,
            onPlayNext = onPlayNext,
            onAddToQueue = onAddToQueue,
            onFavorite = onFavorite,
            onDownload = onDownload,
            onRemove = onRemove,
        )
    }
}
