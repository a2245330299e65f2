/*
 * The song rows of the library and search lists: the playable row with its action menu, and the
 * row with a check box that multi-select shows instead.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.taltebex.domain.Song
import dev.taltebex.ui.common.CoverArt
import dev.taltebex.ui.common.SongRow

/**
 * Forwards everything to SongRow with its play button turned off, so a tap on the row, passed as
 * onPlay, starts playback. The nullable favourite, download and remove callbacks and the remove
 * label pass through unchanged.
 */
@Composable
fun NumberedSongRow(
    song: Song,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onFavorite: ((Song) -> Unit)?,
    onDownload: ((Song) -> Unit)?,
    onRemoveSong: ((Song) -> Unit)?,
    removeSongLabel: String,
) = SongRow(
    song = song,
    onPlay = onClick,
    showPlayButton = false,
    isCurrent = isCurrent,
    isPlaying = isPlaying,
    onPlayNext = onPlayNext,
    onAddToQueue = onAddToQueue,
    onFavorite = onFavorite,
    onDownload = onDownload,
    onRemove = onRemoveSong,
    removeLabel = removeSongLabel,
)

/**
 * The caller owns the selection. This row never flips selected itself; it only reports taps
 * through onClick and redraws from the value it is given.
 */
@Composable
fun SelectableSongRow(song: Song, isCurrent: Boolean, isPlaying: Boolean, selected: Boolean, onClick: () -> Unit) {
    // A click anywhere on the row and a tick on the box both call the same onClick, so one tap
    // toggles once whichever part is hit.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 4.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = selected, onCheckedChange = { onClick() })
        CoverArt(song.coverUrl)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the texts the width left after the box, the cover and the 12.dp gap, so
        // a long title is ellipsised rather than widening the row.
        Column(Modifier.weight(1f)) {
            // The note mark is added only when the song is both current and playing. A current but
            // paused song keeps the primary colour without the mark.
            Text(
                song.title + if (isCurrent && isPlaying) " ♪" else "",
                style = MaterialTheme.typography.bodyLarge,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(song.artist, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
    }
}
