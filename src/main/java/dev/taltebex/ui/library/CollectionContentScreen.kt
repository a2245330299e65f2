/*
 * Shows one collection's songs by mapping its view model's state onto the shared
 * PlaylistDetailContent screen. The header title, meta line, description, cover and loading hint
 * are all derived from that state. Taps and menu actions go either straight to the caller's
 * callbacks or through the view model's playWithFill and loadAll. Two local flags control the
 * unsubscribe confirmation and the batch-favorite dialog, and confirming unsubscribe passes onBack
 * to vm.unsubscribe.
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
import dev.taltebex.ui.rememberCollectionContentViewModel

/** 合集详情:沿用 [PlaylistDetailContent]。 */
@Composable
fun CollectionContentScreen(
    mid: Long,
    seasonId: Long,
    fallbackTitle: String,
    onBack: () -> Unit,
    onPlay: (List<Song>, Int) -> Unit,
    onPlayQueue: (List<Song>) -> Unit,
    onShuffle: (List<Song>) -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onFavorite: (Song) -> Unit,
    onDownload: (Song) -> Unit,
    onDownloadAll: (List<Song>) -> Unit,
    onPlayNextBatch: (List<Song>) -> Unit,
    onAddToQueueBatch: (List<Song>) -> Unit,
    onFavoriteBatch: (List<Song>, List<Long>) -> Unit,
    currentMediaId: String?,
    isPlaying: Boolean
) {
    // The view model is obtained for this mid and seasonId pair, and every state read and action
    // below goes through it.
    val vm = rememberCollectionContentViewModel(mid, seasonId)
    // collectAsState makes the screen recompose whenever the state or loadingAll flow emits.
    val state by vm.state.collectAsState()
    val loadingAll by vm.loadingAll.collectAsState()
    // The unsubscribe dialog is shown only while this is true, and confirm, keep and dismiss all
    // reset it to false.
    var showUnfollowDialog by remember { mutableStateOf(false) }
    // A non-null list opens BatchFavoriteDialog at the bottom, and dismissing it sets this back to
    // null.
    var batchFavSongs by remember { mutableStateOf<List<Song>?>(null) }   // 批量收藏弹窗目标

    // A blank title, for example before loading, falls back to the caller's fallbackTitle.
    val headerTitle = state.title.ifBlank { fallbackTitle }
    val meta = buildString {
        append("合集")
        // With total 0 the meta reads just "合集", and with total 12 it becomes "合集 · 共 12 个视频".
        if (state.total > 0) append(" · 共 ${state.total} 个视频")
    }
    // If upperName is "A" and intro is blank, the line is "A", and if both are blank it is empty.
    val descLine = listOf(state.upperName, state.intro).filter { it.isNotBlank() }.joinToString(" · ")
    // A null cover falls back to the first song's cover, which is null when there are no songs.
    val headerCover = state.cover ?: state.songs.firstOrNull()?.coverUrl
    // With 40 songs loaded out of 120 the hint reads "已加载 40/120,补全中…", and a null hint is passed
    // when loadAll is not running.
    val loadingHint = if (loadingAll) "已加载 ${state.songs.size}/${state.total},补全中…" else null

    // While loadAll is running, shuffle and the "download all" menu entry use only the songs
    // already loaded.
    PlaylistDetailContent(
        title = headerTitle,
        meta = meta,
        descLine = descLine,
        headerCoverUrl = headerCover,
        songs = state.songs,
        loading = state.loading,
        error = state.error,
        emptyText = "合集是空的",
        loadingMore = state.loadingMore,
        hasMore = state.hasMore,
        onLoadMore = vm::loadMore,
        onBack = onBack,
        onPlay = { playlist, tapped ->
            if (playlist !== state.songs) {
                // This is an identity check, so any list instance other than state.songs is played
                // exactly as it was passed in.
                onPlay(playlist, tapped)
            } else if (loadingAll) {
                onPlay(listOf(state.songs[tapped]), 0)                    // 全量补抓中只播点击的这一首
            } else {
                // When the tapped list is state.songs and no full load is running, the index and
                // the caller's onPlay are handed to playWithFill.
                vm.playWithFill(tapped, onPlay)
            }
        },
        onPlayAll = { vm.playWithFill(0, { songs, _ -> onPlayQueue(songs) }, replace = true) },
        onDownloadAll = onDownloadAll,
        downloadHint = loadingHint,
        onShuffle = { _ ->
            if (loadingAll) onShuffle(state.songs.shuffled())
            else vm.loadAll { all -> onShuffle(all) }
        },
        currentMediaId = currentMediaId,
        isPlaying = isPlaying,
        onPlayNext = onPlayNext,
        onAddToQueue = onAddToQueue,
        onFavorite = onFavorite,
        onDownload = onDownload,
        onRemove = null,
        loadingAll = loadingAll,
        onLoadAll = { vm.loadAll() },
        extraMenu = listOf(
            "下载全部(已加载 ${state.songs.size} 首)" to { onDownloadAll(state.songs) },
            "取消订阅" to { showUnfollowDialog = true }
        ),
        multiSelect = BatchActions(
            onDownload = onDownloadAll,
            onFavorite = { target -> batchFavSongs = target },
            onPlayNext = onPlayNextBatch,
            onAddToQueue = onAddToQueueBatch
        )
    )

    if (showUnfollowDialog) {
        AlertDialog(
            onDismissRequest = { showUnfollowDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showUnfollowDialog = false
                    vm.unsubscribe(onBack)
                }, content = PlaylistScreenSlots.unsubscribeConfirmText)
            },
            dismissButton = {
                TextButton(onClick = { showUnfollowDialog = false }, content = PlaylistScreenSlots.unsubscribeDismissText)
            },
            title = PlaylistScreenSlots.unsubscribeTitle,
            text = { Text("将取消「$headerTitle」的追合集并从歌单页移除(合集本身不受影响,之后可以重新添加)。") }
        )
    }

    // 批量收藏到收藏夹(共用 BatchFavoriteDialog);目标来自多选操作。
    batchFavSongs?.let { target ->
        BatchFavoriteDialog(
            favRepo = vm.favRepo,
            songCount = target.size,
            onConfirm = { folderIds -> onFavoriteBatch(target, folderIds); batchFavSongs = null },
            onDismiss = { batchFavSongs = null }
        )
    }
}
