/*
 * Shows a dialog for ticking or unticking the remote favorite folders, and optionally the local
 * playlists, that hold one video identified by bvid. On first show, and again whenever reloadKey
 * changes, a LaunchedEffect fetches the aid, the user's folders and the folders that already hold
 * the video, then fills the folders, checked and aid state. Each folder tap (FolderItemContent)
 * flips checked at once and then sends the change in a coroutine, adding the folder id to failed
 * if the call throws. Local playlist rows keep no state of their own: they read membership
 * from each playlist's bvids and pass toggles and creation to the caller's callbacks. The confirm
 * button turns failed and checked into a summary message for onResult before closing.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.taltebex.data.FavoriteRepository
import dev.taltebex.data.LocalPlaylist
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** 把歌曲加入 / 移出 用户自建的收藏夹,也可加入本地歌单。
 *  用户可多选并一键完成。 */
@Composable
fun FavoritePickerDialog(
    favRepo: FavoriteRepository,
    bvid: String,
    onDismiss: () -> Unit,
    /** 点击「确定」时回传该视频是否至少在一个收藏夹中。 */
    onDismissWithState: ((success: Boolean) -> Unit)? = null,
    /** 结果提示（成功/部分失败），传给调用方以便显示 toast / snackbar。 */
    onResult: ((String?) -> Unit)? = null,
    localPlaylists: List<LocalPlaylist>? = null,
    onToggleLocal: ((LocalPlaylist, Boolean) -> Unit)? = null,
    onCreateLocal: ((String) -> Unit)? = null,
) {
    // Stays null until the first load succeeds; the when block below shows a spinner while it is
    // null and the list once it is set.
    var folders by remember { mutableStateOf<List<FavoriteRepository.Folder>?>(null) }
    // Ids of folders shown as holding the video. It starts from checkFavorite and is then changed
    // by taps before the server answers.
    val checkedState = remember { mutableStateOf<Set<Long>>(emptySet()) }
    var checked by checkedState
    // Numeric id from fetchAid, read by every folder toggle. It stays 0 until the load effect
    // has stored it.
    val aidState = remember { mutableStateOf(0L) }
    var aid by aidState
    // Any non-null value replaces the whole folder list with an error line, whether it came from
    // loading or from creating a folder.
    var error by remember { mutableStateOf<String?>(null) }
    // Flipped by the create-folder row to show or hide the name field at the top of the dialog.
    var creating by remember { mutableStateOf(false) }
    var newFolderName by remember { mutableStateOf("") }
    // 自增后重新加载收藏夹列表
    var reloadKey by remember { mutableStateOf(0) }
    // Local-playlist counterparts of creating and newFolderName, kept separate so the two create
    // rows open independently.
    var localCreating by remember { mutableStateOf(false) }
    var localNewName by remember { mutableStateOf("") }
    // 同步失败的收藏夹
    val failedState = remember { mutableStateOf<Set<Long>>(emptySet()) }
    var failed by failedState
    // Scope tied to the dialog's composition, so toggle and createFolder calls launched in it
    // are cancelled if the dialog leaves the composition; confirm waits for them first.
    val scope = rememberCoroutineScope()

    // Keyed on bvid and reloadKey, so it runs on first show, when a different video is passed, and
    // after a folder is created; a running load is cancelled when a key changes. All three calls
    // share one runCatching, so any failure stores only the message and leaves folders, checked
    // and aid unchanged; a cancelled load stores nothing, and a load that succeeds clears the error.
    LaunchedEffect(bvid, reloadKey) {
        runCatching {
            val a = favRepo.fetchAid(bvid)
            val fl = favRepo.myFolders()
            // checkFavorite is skipped when the aid is not positive, so for example an aid of 0
            // makes the video start in no folder.
            val current = if (a > 0) favRepo.checkFavorite(a) else emptyList()
            (fl to current) to a
        }.onSuccess { (lists, a) ->
            val (fl, current) = lists
            // The result is nested as ((folders, current), aid) so that it can be unpacked as a
            // pair here.
            aid = a
            folders = fl
            checked = current.toSet()
            error = null
        }.onFailure { if (it !is CancellationException) error = it.message }
    }

    // Tapping outside calls only onDismiss, so onResult and onDismissWithState fire only through
    // the confirm button, once the folder calls still running have ended. Its message puts
    // failures first: with 2 ids in failed it reports 2 unsaved folders even if some are checked;
    // with no failures and 3 checked it reports 3 saved; with neither it passes null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val pending = scope.coroutineContext.job.children.toList()
                scope.launch {
                    pending.joinAll()
                    val needSync = failed.size
                    // 如果有未同步成功的收藏夹，给出提示
                    val msg = if (needSync > 0) "${needSync} 个收藏夹未保存,请检查网络后重试"
                              else if (checked.isNotEmpty()) "已收藏到 ${checked.size} 个收藏夹" else null
                    onResult?.invoke(msg)
                    onDismissWithState?.invoke(checked.isNotEmpty())
                    onDismiss()
                }
            }, content = FavoritePickerDialogSlots.doneText)
        },
        title = FavoritePickerDialogSlots.title,
        text = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The new-folder field sits above the LazyColumn, not inside it, so it stays
                // visible however far the list is scrolled.
                if (creating) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = newFolderName,
                            onValueChange = { newFolderName = it },
                            modifier = Modifier.weight(1f),
                            placeholder = FavoritePickerDialogSlots.folderNamePlaceholder,
                            singleLine = true,
                        )
                        // Blank names are ignored and the trimmed name is sent. On success the
                        // field is cleared and closed, and reloadKey is bumped so the load effect
                        // fetches the new folder list and its counts.
                        TextButton(onClick = {
                            if (newFolderName.isNotBlank()) scope.launch {
                                runCatching { favRepo.createFolder(newFolderName.trim()) }
                                    .onSuccess {
                                        newFolderName = ""
                                        creating = false
                                        // 刷出最新列表
                                        reloadKey++
                                    }
                                    .onFailure { error = it.message }
                            }
                        }, content = FavoritePickerDialogSlots.createFolderText)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                when {
                    // Checked before folders, so an error shows even when a list was loaded
                    // earlier, such as after a folder creation fails.
                    error != null -> Text("加载失败:$error", color = MaterialTheme.colorScheme.error)
                    folders == null -> Box(
                        Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator() }
                    else -> LazyColumn(Modifier.height(320.dp)) {
                        // Folder keys carry an f prefix and local rows an l prefix, so a folder
                        // and a playlist with equal ids never collide as LazyColumn keys.
                        // Each row ticks or unticks its folder at once and sends the change
                        // in the dialog's scope; a failed call lands in failed.
                        items(folders!!.size, key = { "f" + folders!![it].id }) {
                            with(FolderItemContent(folders!!, scope, favRepo, checkedState, aidState, failedState)) { invoke(it) }
                        }
                        // 新建收藏夹
                        item(key = "create-fav") {
                            // The tap toggles creating, so a second tap hides the name field above
                            // the list again.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { creating = !creating }
                                    .padding(vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Filled.Add, null, Modifier.size(22.dp))
                                Text(
                                    "新建收藏夹",
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                        // 本地歌单分区
                        if (localPlaylists != null && onToggleLocal != null) {
                            // The local section appears only when both localPlaylists and
                            // onToggleLocal are given. onCreateLocal is optional and is invoked
                            // with a safe call.
                            item(key = "local-header", content = FavoritePickerDialogSlots.localPlaylistsHeader)
                            // Membership comes from the playlist passed in, not from local state,
                            // so a checkbox changes only once the caller supplies an updated
                            // localPlaylists after onToggleLocal.
                            items(localPlaylists, key = { "l" + it.id }) { pl ->
                                val inList = bvid in pl.bvids
                                Row(
                                    Modifier.fillMaxWidth().clickable {
                                        // Passes the desired new state: true to add the video and
                                        // false to remove it.
                                        toggleLocalPlaylist(onToggleLocal, pl, !inList)
                                    }.padding(vertical = 10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        if (inList) Icons.Filled.CheckBox
                                        else Icons.Filled.CheckBoxOutlineBlank,
                                        null,
                                        tint = if (inList) MaterialTheme.colorScheme.primary
                                               else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                                    )
                                    Column(Modifier.weight(1f)) {
                                        Text(pl.name, style = MaterialTheme.typography.bodyMedium)
                                        Text("${pl.trackCount} 首",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                            }
                            // 新建本地歌单
                            item(key = "create-local-input") {
                                // One list item switches between the name field and the add row,
                                // so opening the field replaces the row in place.
                                if (localCreating) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        OutlinedTextField(
                                            value = localNewName,
                                            onValueChange = { localNewName = it },
                                            modifier = Modifier.weight(1f),
                                            placeholder = FavoritePickerDialogSlots.playlistNamePlaceholder,
                                            singleLine = true,
                                        )
                                        // Blank names are ignored. The trimmed name goes to the
                                        // caller and the field resets at once, without waiting for
                                        // the new playlist to appear in localPlaylists.
                                        TextButton(onClick = {
                                            if (localNewName.isNotBlank()) {
                                                onCreateLocal?.invoke(localNewName.trim())
                                                localNewName = ""
                                                localCreating = false
                                            }
                                        }, content = FavoritePickerDialogSlots.createPlaylistText)
                                    }
                                } else {
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .clickable { localCreating = true }
                                            .padding(vertical = 10.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(Icons.Filled.Add, null, Modifier.size(22.dp))
                                        Text(
                                            "新建歌单",
                                            color = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}
