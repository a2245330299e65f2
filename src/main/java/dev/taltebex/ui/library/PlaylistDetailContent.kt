/*
 * The content page shared by favourite folders, collections and local playlists: a top bar with
 * back and a menu (the caller's entries plus 多选), a header with cover, meta and description, the
 * play-all / shuffle / download-all buttons, and the song list that pages on scroll. 多选 swaps
 * the buttons for a bar of batch actions on the ticked songs.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.taltebex.domain.Song
import dev.taltebex.ui.common.CoverArt
import dev.taltebex.ui.common.SkeletonList
import dev.taltebex.ui.common.StateHint

@Composable
fun PlaylistDetailContent(
    title: String,
    meta: String,
    descLine: String,
    headerCoverUrl: String?,
    songs: List<Song>,
    loading: Boolean = false,
    error: String? = null,
    emptyText: String,
    loadingMore: Boolean = false,
    hasMore: Boolean = false,
    onLoadMore: () -> Unit = {},
    onBack: () -> Unit,
    onPlay: (List<Song>, Int) -> Unit,
    onPlayAll: () -> Unit,
    onDownloadAll: (List<Song>) -> Unit,
    downloadHint: String? = null,
    onShuffle: (List<Song>) -> Unit,
    currentMediaId: String?,
    isPlaying: Boolean,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onFavorite: (Song) -> Unit,
    onDownload: ((Song) -> Unit)?,
    onRemove: ((Song) -> Unit)?,
    loadingAll: Boolean = false,
    onLoadAll: () -> Unit = {},
    extraMenu: List<Pair<String, () -> Unit>>,
    multiSelect: BatchActions,
) {
    val selecting = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    var menuOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    LaunchedEffect(listState) { listState.loadMoreWhenNearEnd(onLoadMore) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Box {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Rounded.MoreVert, "更多") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    (extraMenu + ("多选" to { selecting.value = true })).forEach { (label, action) ->
                        DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                    }
                }
            }
        }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            CoverArt(headerCoverUrl, size = 88.dp)
            Spacer(Modifier.width(16.dp))
            Column {
                Text(meta, style = MaterialTheme.typography.bodyMedium)
                if (descLine.isNotBlank()) Text(descLine, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
            }
        }
        // 多选:批量动作作用于勾选的歌;全选还会把没加载的页补全。
        val picked = songs.filter { it.bvid in selected.value }
        val done = { selecting.value = false; selected.value = emptySet() }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            if (selecting.value) {
                Text("已选 ${picked.size} 首", Modifier.padding(horizontal = 12.dp))
                TextButton({ selected.value = songs.map { it.bvid }.toSet(); if (hasMore) onLoadAll() }) { Text(if (loadingAll) "补全中…" else "全选") }
                listOfNotNull("收藏" to multiSelect.onFavorite, "下一首播放" to multiSelect.onPlayNext, "加入队列" to multiSelect.onAddToQueue,
                    "下载" to multiSelect.onDownload, multiSelect.onRemove?.let { multiSelect.removeLabel to it }).forEach { (label, action) -> TextButton({ action(picked); done() }, enabled = picked.isNotEmpty()) { Text(label) } }
                TextButton(done) { Text("取消") }
            } else {
                TextButton(onPlayAll) { Text("播放全部") }
                TextButton({ onShuffle(songs) }) { Text("随机播放") }
                TextButton({ onDownloadAll(songs) }) { Text(downloadHint ?: "下载全部") }
            }
        }
        when {
            songs.isEmpty() && loading -> SkeletonList(8)
            songs.isEmpty() && error != null -> StateHint(Icons.Rounded.ErrorOutline, "加载失败", error)
            songs.isEmpty() -> StateHint(Icons.Rounded.MusicNote, emptyText)
            else -> LazyColumn(Modifier.fillMaxSize(), listState) {
                val row = SongItemContent(
                    songs, currentMediaId, isPlaying, selecting, selected, onPlay, songs,
                    onPlayNext, onAddToQueue, onFavorite, onDownload, onRemove, multiSelect.removeLabel,
                )
                items(songs.size, PlaylistDetailItemKey({ _, song -> song.bvid }, songs), PlaylistDetailItemContentType(songs)) { row(this, it) }
                if (loadingMore) item {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    }
                }
            }
        }
    }
}
