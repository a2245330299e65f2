/*
 * Renders favorite folders as PlaylistRows in a lazy list, each keyed by "folder:" plus its id,
 * which is also the playingId form that marks the current row. Deletion is allowed only by
 * position and merely records the folder in pendingDelete.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.taltebex.data.FavoriteRepository
import dev.taltebex.player.PlayerState

/**
 * 收藏夹行。只有索引小于 [deletableFolderCount] 的收藏夹带“删除收藏夹”菜单项，
 * 其余行菜单为空。
 */
internal fun LazyListScope.folderRows(
    folders: List<FavoriteRepository.Folder>,
    playingId: String?,
    player: PlayerState,
    onOpenFolder: (FavoriteRepository.Folder) -> Unit,
    onPlayPause: () -> Unit,
    deletableFolderCount: () -> Int,
    pendingDelete: MutableState<FavoriteRepository.Folder?>,
) {
    // Duplicate folder ids would yield duplicate keys, which lazy lists reject.
    itemsIndexed(
        folders,
        key = { _, f -> "folder:${f.id}" },
    ) { i, folder ->
        val isDeletable = i < deletableFolderCount()
        PlaylistRow(
            title = folder.title,
            subtitle = "${folder.mediaCount} 首",
            coverUrl = folder.cover,
            trailingPrivate = folder.isPrivate,
            isCurrent = playingId == "folder:${folder.id}",
            isPlaying = player.isPlaying,
            onOpen = remember(onOpenFolder, folder) { OpenFolderAction(onOpenFolder, folder) },
            onPlayPause = onPlayPause,
            actions = if (isDeletable) {
                // The count is read per row. With a count of 2, rows 0 and 1 get this item and row
                // 2 onward gets none.
                listOf(
                    "删除收藏夹" to remember(folder) { DeleteFolderAction(folder, pendingDelete) },
                )
            } else {
                // Non-deletable rows pass an empty action list.
                emptyList()
            },
        )
    }
}
