/*
 * Shows the offline song library and any active download tasks on one screen, with search,
 * multi-select batch actions and delete confirmation. Stored tracks come from the app's downloaded
 * store and are turned into songs only when their local file still exists. Those songs are
 * filtered by the search query, and the result drives the header counter, the selection list and
 * the playable list. Selection, search, dialog and notice flags are local remembered state. Batch
 * actions, favorite-folder choice and deletion all read them, and each confirmed action ends by
 * leaving selection mode.
 */
package dev.taltebex.ui.downloads

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.taltebex.TalteBexApp
import dev.taltebex.data.DownloadManager
import dev.taltebex.data.DownloadedTrack
import dev.taltebex.domain.formatClock
import dev.taltebex.domain.Song
import dev.taltebex.ui.common.CoverArt
import dev.taltebex.ui.common.StateHint
import dev.taltebex.ui.common.SongList
import dev.taltebex.ui.common.ThemedNoticeHost
import dev.taltebex.ui.library.BatchFavoriteDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 已下载（离线）歌曲列表：支持搜索、多选批量操作（下一首 / 入队 / 收藏 / 删除），
 * 顶部显示下载任务及其暂停 / 继续 / 重试 / 取消操作。
 */
@Composable
fun DownloadedScreen(
    onBack: () -> Unit,
    onPlay: (List<Song>, Int) -> Unit,
    onPlayPause: () -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    currentMediaId: String?,
    isPlaying: Boolean,
    onPlayNextBatch: (List<Song>) -> Unit = {},
    onAddToQueueBatch: (List<Song>) -> Unit = {},
    onFavoriteBatch: (List<Song>, List<Long>) -> Unit = { _, _ -> },
) {
    // The context is taken from the composition so the application object can be reached for the
    // shared stores and repositories.
    val context = LocalContext.current
    // The application context must be an TalteBexApp; any other type makes this cast throw a
    // ClassCastException.
    val app = context.applicationContext as TalteBexApp
    val scope = rememberCoroutineScope()

    // Both values are collected state flows, so a change in stored tracks or download tasks
    // recomposes the whole screen, including the derived song lists.
    val tracks by app.downloadedStore.state.collectAsState()
    val tasks by app.downloadManager.tasks.collectAsState()
    // A non-null value opens the single-track delete dialog for that track, and setting it back to
    // null closes it.
    var pendingDelete by remember { mutableStateOf<DownloadedTrack?>(null) }
    // Text for the transient notice shown by ThemedNoticeHost at the bottom of the screen; the
    // host clears it through its dismiss callback.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    var searchVisible by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val searchFocusRequester = remember { FocusRequester() }

    // 多选状态
    val selectingState = remember { mutableStateOf(false) }
    var selectionMode by selectingState
    // Selection holds bvids rather than indices, so checked songs stay checked when the list is
    // recomposed or reordered.
    val selectionState = remember { mutableStateOf(emptySet<String>()) }
    var selection by selectionState
    var favoriteDialogVisible by remember { mutableStateOf(false) }
    // Snapshot of the songs chosen when the favorite action was pressed, so the folder dialog
    // works on a fixed list even if the selection changes meanwhile.
    var favoriteSongs by remember { mutableStateOf(emptyList<Song>()) }
    // Opens the batch delete confirmation, which removes every bvid in the current selection.
    var deleteConfirmVisible by remember { mutableStateOf(false) }

    // Reloads the downloaded store once, when the screen first enters composition, off the main
    // thread; the collected state above then picks up the result.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { scanDownloadedOrphans(app) } }

    // Back is intercepted only while selection mode or search is active. Selection mode is exited
    // first, then search is closed with the query cleared; otherwise back is left to outer
    // handlers.
    BackHandler(enabled = selectionMode || searchVisible) {
        if (selectionMode) { selectionMode = false; selection = emptySet() }
        else { searchVisible = false; query = "" }
    }

    // Tracks whose file is unknown or no longer on disk are dropped here, so the header count and
    // every list show only playable files, and each song's download URL points at the local file.
    val songs =
        tracks.mapNotNull { t ->
            val f = app.downloadedStore.fileOf(t)?.takeIf { it.exists() } ?: return@mapNotNull null
            Song(
                bvid = t.bvid,
                title = t.title,
                artist = t.artist,
                coverUrl = t.coverUrl,
                durationSec = t.durationSec,
                audioUrl = Uri.fromFile(f).toString(),
            )
        }

    // A blank query keeps every song. Otherwise the trimmed, lower-cased query must appear in the
    // title or the artist, e.g. query "  Foo " becomes "foo" and matches a title containing "FOO".
    val filteredSongs =
        if (query.isBlank()) songs
        else {
            val q = query.trim().lowercase()
            songs.filter { it.title.lowercase().contains(q) || it.artist.lowercase().contains(q) }
        }

    Column(modifier = Modifier.fillMaxSize()) {
        // 标题栏：普通态 = 标题 + 搜索 + 多选；多选态 = 已选计数 + 全选 + 反选；搜索态 = 输入框
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 4.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header has three modes checked in this order: selection mode wins over search,
            // and the plain title bar shows only when neither is active.
            if (selectionMode) {
                IconButton(onClick = {
                    selectionMode = false
                    selection = emptySet()
                }) {
                    Icon(Icons.Rounded.Close, contentDescription = "退出多选")
                }
                // The denominator is the filtered count, e.g. 2 checked out of 5 visible songs
                // reads 2/5, even if more songs are downloaded.
                Text(
                    text = "已选 ${selection.size}/${filteredSongs.size}",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                // Select-all replaces the selection with every visible bvid.
                TextButton(onClick = { selection = filteredSongs.map { it.bvid }.toSet() }) { Text("全选") }
                // Invert takes the visible bvids minus the current selection, e.g. visible {a, b,
                // c} with {a} selected becomes {b, c}.
                TextButton(onClick = { selection = filteredSongs.map { it.bvid }.toSet() - selection }) { Text("反选") }
            } else if (!searchVisible) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
                }
                Text(
                    text = "已下载 (${songs.size})",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // Search and multi-select are offered only when at least one playable song exists.
                if (songs.isNotEmpty()) {
                    IconButton(onClick = { searchVisible = true }) {
                        Icon(Icons.Rounded.Search, contentDescription = "搜索")
                    }
                    IconButton(onClick = {
                        selectionMode = true
                        selection = emptySet()
                    }) {
                        Icon(Icons.Rounded.Checklist, contentDescription = "多选")
                    }
                }
            } else {
                IconButton(onClick = {
                    searchVisible = false
                    query = ""
                }) {
                    Icon(Icons.Rounded.Close, contentDescription = "关闭搜索")
                }
                // Typing updates the query, which recomputes the filtered list on the next
                // composition.
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f).focusRequester(searchFocusRequester),
                    placeholder = { Text("搜索已下载") },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                // searchVisible 从 false 变 true 时搜索框才被 compose，需要 effect 等它出现后再求焦点
                LaunchedEffect(Unit) {
                    searchFocusRequester.requestFocus()
                }
            }
        }

        // 下载任务列表
        if (tasks.isNotEmpty()) {
            // The task panel appears only while the download manager reports at least one task,
            // above the song content.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            ) {
                tasks.forEach { task ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = task.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Status text depends on state. Paused and any non-queued, non-failed
                            // state show a percentage only when progress lies in 0..100, e.g. 42
                            // shows 42% while -1 shows the bare label. Failed tasks append the
                            // task's error.
                            val statusText = when {
                                task.state == DownloadManager.State.QUEUED -> "排队中"
                                task.state == DownloadManager.State.PAUSED ->
                                    if (task.progress in 0..100) "已暂停 ${task.progress}%" else "已暂停"
                                task.state == DownloadManager.State.FAILED -> "失败:${task.error}"
                                else -> if (task.progress in 0..100) "下载中 ${task.progress}%" else "下载中"
                            }
                            Text(
                                text = statusText,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (task.state == DownloadManager.State.FAILED) MaterialTheme.colorScheme.error
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The bar is drawn only for running or paused tasks with progress in
                            // 0..100, and maps percent to a fraction, e.g. 42 becomes 0.42.
                            if ((task.state == DownloadManager.State.RUNNING || task.state == DownloadManager.State.PAUSED) &&
                                task.progress in 0..100
                            ) {
                                LinearProgressIndicator(
                                    progress = { task.progress / 100f },
                                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                                )
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Running or queued tasks can be paused, paused ones resumed and
                            // failed ones retried; any other state gets no action button here.
                            when (task.state) {
                                DownloadManager.State.RUNNING, DownloadManager.State.QUEUED ->
                                    IconButton(onClick = { app.downloadManager.pause(task.bvid) }) {
                                        Icon(Icons.Rounded.Pause, contentDescription = "暂停")
                                    }
                                DownloadManager.State.PAUSED ->
                                    IconButton(onClick = { app.downloadManager.resume(task.bvid) }) {
                                        Icon(Icons.Rounded.PlayArrow, contentDescription = "继续")
                                    }
                                DownloadManager.State.FAILED ->
                                    TextButton(onClick = { app.downloadManager.retry(task.bvid) }) { Text("重试") }
                                else -> {}
                            }
                            // Cancel is offered for every task regardless of state.
                            IconButton(onClick = { app.downloadManager.cancel(task.bvid) }) {
                                Icon(Icons.Rounded.Close, contentDescription = "取消")
                            }
                        }
                    }
                }
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // Order matters: no playable songs shows the empty hint first, then an empty search
            // result. The empty-result hint is skipped in selection mode, which shows its own,
            // possibly empty, list instead.
            when {
                songs.isEmpty() -> {
                    StateHint(
                        icon = Icons.Rounded.Download,
                        title = "还没有下载",
                        subtitle = "在队列抽屉或歌单行菜单点「下载」,离线也能听",
                    )
                }

                filteredSongs.isEmpty() && !selectionMode -> {
                    StateHint(
                        icon = Icons.Rounded.SearchOff,
                        title = "没有匹配的歌曲",
                        subtitle = "换个关键词试试",
                    )
                }

                selectionMode -> {
                    // 多选态：行点击切换勾选，底部换成批量操作栏
                    Column(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        ) {
                            // Each row toggles its bvid in the selection when tapped; isSel is
                            // read once per composition, so the toggle uses the state shown on
                            // screen.
                            filteredSongs.forEach { song ->
                                val isSel = selection.contains(song.bvid)
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable { selection = if (isSel) selection - song.bvid else selection + song.bvid }
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // 自绘选择圆圈：选中 = 实心主题色 + ✓，未选 = 空心描边
                                    Box(
                                        modifier = Modifier.size(24.dp).clip(CircleShape)
                                            .background(if (isSel) MaterialTheme.colorScheme.primary else Color.Transparent)
                                            .then(if (!isSel) Modifier.border(1.5.dp, MaterialTheme.colorScheme.onSurfaceVariant, CircleShape) else Modifier),
                                        contentAlignment = Alignment.Center,
                                    ) { if (isSel) Icon(Icons.Filled.Check, "已勾选", Modifier.size(18.dp), MaterialTheme.colorScheme.onPrimary) }
                                    Spacer(Modifier.width(12.dp))
                                    CoverArt(song.coverUrl)
                                    Spacer(Modifier.width(12.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(text = song.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        // Blank artists are dropped from the meta line, e.g. a
                                        // blank artist with 185 seconds shows only
                                        // formatClock(185000); durations are converted from
                                        // seconds to milliseconds before formatting.
                                        val meta = listOfNotNull(
                                            song.artist.ifBlank { null },
                                            (song.durationSec * 1000).formatClock()
                                        ).joinToString(" · ")
                                        Text(
                                            text = meta,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        }
                        // 底部多选操作栏
                        val selectedSongs = filteredSongs.filter { selection.contains(it.bvid) }
                        // Batch actions use only selected songs that are currently visible, and
                        // all four buttons are disabled when none are selected.
                        val hasSel = selectedSongs.isNotEmpty()
                        Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                            .padding(horizontal = 6.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Play-next and add-to-queue hand the selected songs to the caller, then
                        // leave selection mode and clear the selection.
                        ActionButton(
                            label = "下一首",
                            modifier = Modifier.weight(1f),
                            enabled = hasSel,
                            onClick = {
                                onPlayNextBatch(selectedSongs)
                                selectionMode = false
                                selection = emptySet()
                            },
                        )
                        ActionButton(
                            label = "入队",
                            modifier = Modifier.weight(1f),
                            enabled = hasSel,
                            onClick = {
                                onAddToQueueBatch(selectedSongs)
                                selectionMode = false
                                selection = emptySet()
                            },
                        )
                        // Favoriting only opens the folder dialog; selection is cleared later,
                        // when a folder choice is confirmed.
                        ActionButton(
                            label = "收藏",
                            modifier = Modifier.weight(1f),
                            enabled = hasSel,
                            onClick = {
                                favoriteSongs = selectedSongs
                                favoriteDialogVisible = true
                            },
                        )
                        // Deletion is not immediate; it opens the batch confirmation dialog.
                        ActionButton(
                            label = "删除",
                            modifier = Modifier.weight(1f),
                            enabled = hasSel,
                            onClick = { deleteConfirmVisible = true },
                        )
                        }
                    }
                }

                else -> {
                    // The normal list plays from the tapped position. Its delete action looks up
                    // the stored track by bvid and, if found, opens the single delete dialog; no
                    // match does nothing.
                    SongList(
                        filteredSongs,
                        { s, idx ->
                            // 点击当前曲目切换播放 / 暂停，否则从这首开始播放
                            if (s.getOrNull(idx)?.bvid == currentMediaId) {
                                onPlayPause()
                            } else {
                                onPlay(s, idx)
                            }
                        },
                        false,
                        currentMediaId,
                        isPlaying,
                        onPlayNext,
                        onAddToQueue,
                        onDelete = { song ->
                            tracks.firstOrNull { it.bvid == song.bvid }?.let { pendingDelete = it }
                        },
                    )
                }
            }
        }
    }

    // The dialog captures the track before clearing pendingDelete, so the coroutine still deletes
    // the right track after the dialog closes.
    pendingDelete?.let { t ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // removeDownloadedTrack receives the notice state so it can report its
                        // outcome through the screen's notice.
                        removeDownloadedTrack(app, t, noticeState)
                    }
                }) {
                    Text("删除")
                }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除下载?") },
            text = { Text("「${t.title}」的离线文件将从存储中移除,删除后需重新联网下载。") },
        )
    }

    // The dialog is told how many songs are affected and reports the chosen folder ids; dismissing
    // it keeps the selection intact.
    if (favoriteDialogVisible) {
        BatchFavoriteDialog(
            app.favoriteRepository,
            favoriteSongs.size,
            { folderIds ->
                favoriteDialogVisible = false
                // The folder ids are passed along with the snapshot taken when the action was
                // pressed, not the live selection.
                onFavoriteBatch(favoriteSongs, folderIds)
                selectionMode = false
                selection = emptySet()
            },
            { favoriteDialogVisible = false },
        )
    }

    if (deleteConfirmVisible) {
        // The title counts the whole selection, which is what the confirm button deletes.
        AlertDialog(
            onDismissRequest = { deleteConfirmVisible = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirmVisible = false
                    val bvids = selection.toList()
                    scope.launch(Dispatchers.IO) {
                        // The bvids are copied before the coroutine starts, so clearing the
                        // selection afterwards cannot change which tracks are removed; they are
                        // removed one by one off the main thread.
                        deleteTracks(bvids, app, noticeState, selectingState, selectionState)
                    }
                }) {
                    Text("删除")
                }
            },
            dismissButton = { TextButton(onClick = { deleteConfirmVisible = false }) { Text("取消") } },
            title = { Text("删除 ${selection.size} 首已下载?") },
            text = { Text("离线文件将从存储中移除,删除后需重新联网下载。") },
        )
    }

    // The host shows the current notice and resets it to null when dismissed, so the same text can
    // be shown again later.
    ThemedNoticeHost(notice, { notice = null })
}

/**
 * Compact text button for the batch bar; the reduced content padding lets four equally weighted
 * buttons fit on one row with single-line labels.
 */
@Composable
private fun ActionButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
        )
    }
}
