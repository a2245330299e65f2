/*
 * Shows one favorites folder by passing a view model's song list into PlaylistDetailContent, then
 * adds dialogs for deleting the folder, reporting failed actions and picking target folders for
 * batch favorites. State comes from the view model created for folderId, through its collected
 * state and loadingAll flows. User actions either go straight to the caller's callbacks or through
 * vm calls such as playWithFill, loadAll, removeFromFolder and deleteFolder. While loadingAll is
 * true, play and shuffle use only the songs already in st.songs.
 */
package dev.taltebex.ui.library

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import dev.taltebex.domain.Song
import dev.taltebex.ui.rememberFolderContentViewModel

/** 单个收藏夹内容页:复用 [PlaylistDetailContent],标题显示为收藏夹名,副标题显示收藏数量。 */
@Composable
fun FolderContentScreen(
    folderId: Long, folderTitle: String, onBack: () -> Unit,
    onPlay: (songs: List<Song>, startIndex: Int) -> Unit,
    onPlayQueue: (songs: List<Song>) -> Unit,
    onShuffle: (songs: List<Song>) -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onFavorite: (Song) -> Unit,
    onDownload: (Song) -> Unit,
    onDownloadAll: (List<Song>) -> Unit,
    onPlayNextBatch: (List<Song>) -> Unit,
    onAddToQueueBatch: (List<Song>) -> Unit,
    onFavoriteBatch: (List<Song>, List<Long>) -> Unit,
    currentMediaId: String?, isPlaying: Boolean,
) {
    // This single instance is created for folderId, and both collected flows and every vm call
    // below come from it.
    val vm = rememberFolderContentViewModel(folderId)
    val st by vm.state.collectAsState()
    // Controls the "补全中" download label and makes the tap-to-play and shuffle-all handlers act
    // only on songs already loaded.
    val loadingAll by vm.loadingAll.collectAsState()
    // These remembered flags survive recomposition. When batchSongs is non-null the
    // BatchFavoriteDialog at the end opens, and setting it back to null closes it.
    var showDelete by remember { mutableStateOf(false) }
    var batchSongs by remember { mutableStateOf<List<Song>?>(null) }
    // The cover comes from the first loaded song, so an empty folder passes a null coverUrl.
    val coverSong = st.songs.firstOrNull()
    // Counts only songs loaded so far, so with 20 of 100 loaded the subtitle reads "20 首".
    val total = st.songs.size
    // Both row-menu removal and the batch removal action call vm.removeFromFolder. In the batch
    // actions this replaces unfavoriting with the "从收藏夹移除" label.
    PlaylistDetailContent(
        title = folderTitle, meta = "收藏夹 · $total 首",
        descLine = st.intro,
        headerCoverUrl = coverSong?.coverUrl, songs = st.songs, loading = st.loading, error = st.error,
        emptyText = "收藏夹是空的",
        loadingMore = st.loadingMore, hasMore = st.hasMore, onLoadMore = vm::loadMore, onBack = onBack,
        onPlay = { _, idx ->
            // 补全中只播放所点的单曲
            if (loadingAll) onPlay(listOf(st.songs[idx]), 0)
            else vm.playWithFill(idx, onPlay)
        },
        onPlayAll = {
            vm.playWithFill(0, { songs, _ -> onPlayQueue(songs) }, true)
        },
        onDownloadAll = onDownloadAll,
        downloadHint = if (loadingAll) "已加载 ${st.songs.size} 首,补全中…" else null,
        onShuffle = {
            if (loadingAll) onShuffle(st.songs.shuffled())
            else vm.loadAll { all -> onShuffle(all) }
        },
        currentMediaId = currentMediaId, isPlaying = isPlaying,
        onPlayNext = onPlayNext, onAddToQueue = onAddToQueue, onFavorite = onFavorite,
        onDownload = onDownload,
        onRemove = { vm.removeFromFolder(it) },  // 从收藏夹移除
        loadingAll = loadingAll,
        onLoadAll = vm::loadAll,
        extraMenu = listOf(
            "下载全部(已加载 $total 首)" to { onDownloadAll(st.songs) },
            "删除收藏夹" to { showDelete = true },
        ),
        // 多选里用"从收藏夹移除"代替"取消收藏"
        multiSelect = BatchActions(
            onDownloadAll,
            { songs -> batchSongs = songs },
            onPlayNextBatch,
            onAddToQueueBatch,
            { songs -> vm.removeFromFolder(songs) },
            "从收藏夹移除",
        ),
    )
    // Confirming first hides the dialog, then passes onBack to vm.deleteFolder.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = PlaylistScreenSlots.deleteFolderTitle,
            text = { Text("「$folderTitle」及其中的全部收藏会被删除,视频本身不受影响,操作不可撤销。") },
            confirmButton = {
                TextButton({ showDelete = false; vm.deleteFolder(onBack) }, content = PlaylistScreenSlots.deleteFolderConfirmText)
            },
            dismissButton = { TextButton({ showDelete = false }, content = PlaylistScreenSlots.deleteFolderDismissText) },
        )
    }
    // Shows whenever st.actionError is non-null. Both dismissing and the button call
    // vm.clearActionError, which is the only way the dialog closes.
    st.actionError?.let { msg ->
        AlertDialog(
            onDismissRequest = vm::clearActionError,
            title = errorDialogTitle,
            text = { Text(msg) },
            confirmButton = { TextButton(vm::clearActionError, content = errorDialogConfirmText) },
        )
    }

    // 批量收藏:选目标收藏夹
    batchSongs?.let { songs ->
        BatchFavoriteDialog(vm.favRepo, songs.size, { ids -> onFavoriteBatch(songs, ids); batchSongs = null }, { batchSongs = null })
    }
}
