/*
 * Draws one local-playlist row inside a lazy list. The playlist at the given index supplies the
 * title, a track-count subtitle and the first track's cover, or no cover when it has no tracks.
 * Clicking the row opens the playlist, while the rename and delete menu entries only write it into
 * the shared pending states.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.taltebex.data.LocalPlaylist
import dev.taltebex.player.PlayerState

// 本地歌单列表 items{} 的每项内容：按 index 取歌单并渲染一行，更多菜单含重命名与删除。

class LocalPlaylistItemContent(private val items: List<LocalPlaylist>, private val playingId: String?, private val player: PlayerState, private val onOpenLocalPlaylist: (LocalPlaylist) -> Unit, private val onPlayPause: () -> Unit, private val pendingRenameLocal: MutableState<LocalPlaylist?>, private val pendingDeleteLocal: MutableState<LocalPlaylist?>) {
 @Composable
 operator fun invoke(scope: LazyItemScope, index: Int) {
        val pl = items[index]
        val subtitle = "${pl.tracks.size} 首"
        val cover = pl.tracks.firstOrNull()?.coverUrl
        // The row counts as current only when the playing id equals "local:" plus this playlist's
        // id.
        val isCurrent = playingId == "local:${pl.id}"
        // Remembered per playlist so that recomposition reuses the same lambda.
        val onOpen = remember(onOpenLocalPlaylist, pl) { { onOpenLocalPlaylist(pl) } }
        val onRename = remember(pl) { { pendingRenameLocal.value = pl } }
        val onDelete = remember(pl) { { pendingDeleteLocal.value = pl } }
        PlaylistRow(pl.name, subtitle, coverUrl = cover, isCurrent = isCurrent, isPlaying = player.isPlaying, onOpen = onOpen, onPlayPause = onPlayPause,
            actions = listOf("重命名歌单" to onRename, "删除歌单" to onDelete))
    }
}
