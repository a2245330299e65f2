/*
 * The 歌单 tab: local playlists, the account's favourite folders (its own first, then the ones it
 * subscribed to) and collections (saved by link or followed on the site), each row with the
 * 正在播放 badge, plus the dialogs that create, rename, delete, add and unsubscribe. Entering the
 * tab again reloads the folders once a first load has ended, so edits made elsewhere show.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.taltebex.data.FavoriteRepository
import dev.taltebex.data.LocalPlaylist
import dev.taltebex.data.SavedCollection
import dev.taltebex.ui.MainViewModel
import dev.taltebex.ui.PlayPauseRef
import dev.taltebex.ui.rememberLibraryViewModel
import kotlinx.coroutines.launch
import dev.taltebex.ui.library.PlaylistScreenSlots as S

@Composable
fun PlaylistScreen(
    vm: MainViewModel,
    onOpenFolder: (FavoriteRepository.Folder) -> Unit,
    onOpenCollection: (SavedCollection) -> Unit,
    onOpenLocalPlaylist: (LocalPlaylist) -> Unit,
    onLogin: () -> Unit,
) {
    val model = rememberLibraryViewModel()
    val st by model.state.collectAsState()
    val main by vm.state.collectAsState()
    val locals by vm.localPlaylistStore.playlists.collectAsState()
    val playingId = vm.playingPlaylistId(main.player)
    val onPlayPause = remember(vm) { PlayPauseRef(vm) }
    val scope = rememberCoroutineScope()
    val pendingDelete = remember { mutableStateOf<FavoriteRepository.Folder?>(null) }
    val pendingUnsub = remember { mutableStateOf<SavedCollection?>(null) }
    val pendingRenameLocal = remember { mutableStateOf<LocalPlaylist?>(null) }
    val pendingDeleteLocal = remember { mutableStateOf<LocalPlaylist?>(null) }
    val showAddCollection = remember { mutableStateOf(false) }
    var showCreateLocal by remember { mutableStateOf(false) }
    var showCreateFolder by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { model.refreshIfLoaded() }

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            SectionHeader("歌单") {
                Box {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Rounded.Add, "新建") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("新建歌单") }, onClick = { menuOpen = false; showCreateLocal = true })
                        DropdownMenuItem(text = S.createFolderMenuText, onClick = { menuOpen = false; showCreateFolder = true })
                        DropdownMenuItem(text = S.addCollectionMenuText, onClick = { menuOpen = false; showAddCollection.value = true })
                    }
                }
            }
        }
        item { SectionHeader("本地歌单") {} }
        if (locals.isEmpty()) item(content = S.noLocalPlaylistsHint)
        val localRow = LocalPlaylistItemContent(locals, playingId, main.player, onOpenLocalPlaylist, onPlayPause, pendingRenameLocal, pendingDeleteLocal)
        items(locals.size, key = { "local:" + locals[it].id }) { localRow(this, it) }
        item { SectionHeader("收藏夹") { TextButton({ showCreateFolder = true }, content = S.createFolderButtonText) } }
        st.actionError?.let { item { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) } }
        when {
            !model.favRepo.isLoggedIn() -> item {
                HintRow("登录后可查看收藏夹和订阅的合集") { TextButton(onLogin, content = S.goLoginText) }
            }
            st.loading && st.folders.isEmpty() -> item(content = S.folderSkeleton)
            st.error != null -> item {
                HintRow(st.error!!) {
                    TextButton(RefreshLibraryAction(model), content = S.retryText)
                    TextButton(onLogin, content = S.goLoginAfterErrorText)
                }
            }
            else -> folderRows(st.folders + st.subscribed, playingId, main.player, onOpenFolder, onPlayPause, { st.folders.size }, pendingDelete)
        }
        item { SectionHeader("合集") { TextButton({ showAddCollection.value = true }, content = S.addCollectionButtonText) } }
        val collections = (st.collections + st.followedSeasons).distinctBy { it.seasonId }
        if (collections.isEmpty()) item(content = S.noCollectionsHint)
        collectionRows(collections, playingId, main.player, onOpenCollection, onPlayPause, pendingUnsub)
    }

    pendingDelete.value?.let { folder ->
        ConfirmDialog(S.deleteFolderTitle, S.deleteFolderConfirmText, S.deleteFolderDismissText, { model.deleteFolder(folder.id) }) { pendingDelete.value = null }
    }
    pendingUnsub.value?.let { collection ->
        ConfirmDialog(S.unsubscribeTitle, S.unsubscribeConfirmText, S.unsubscribeDismissText, { model.unsubscribeCollection(collection) }) { pendingUnsub.value = null }
    }
    pendingDeleteLocal.value?.let { pl ->
        ConfirmDialog(S.deleteLocalTitle, S.deleteLocalConfirmText, S.deleteLocalDismissText, { vm.deleteLocalPlaylist(pl.id) }) { pendingDeleteLocal.value = null }
    }
    if (showCreateLocal) {
        InputDialog(S.createLocalTitle, listOf(S.createLocalNameLabel), S.createLocalConfirmText, S.createLocalDismissText,
            { vm.createLocalPlaylist(it[0]); showCreateLocal = false }) { showCreateLocal = false }
    }
    pendingRenameLocal.value?.let { pl ->
        InputDialog(S.renameLocalTitle, listOf(S.renameLocalNameLabel), S.renameLocalConfirmText, S.renameLocalDismissText,
            { vm.renameLocalPlaylist(pl.id, it[0]); pendingRenameLocal.value = null }, initial = pl.name) { pendingRenameLocal.value = null }
    }
    if (showCreateFolder) {
        InputDialog(S.createFolderTitle, listOf(S.createFolderNameLabel, S.createFolderIntroLabel), S.createFolderConfirmText, S.createFolderDismissText,
            { model.createFolder(it[0], it[1], false); showCreateFolder = false }) { showCreateFolder = false }
    }
    if (showAddCollection.value) {
        InputDialog(S.addCollectionTitle, listOf(S.addCollectionLinkLabel), S.addCollectionConfirmText, S.addCollectionDismissText,
            { scope.launch { addCollectionAndClose(model, it[0], showAddCollection) } },
            error = st.collectionError, busy = st.addingCollection) { showAddCollection.value = false; model.clearCollectionError() }
    }
}

@Composable
private fun SectionHeader(title: String, action: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        action()
    }
}

@Composable
private fun HintRow(text: String, actions: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        actions()
    }
}

@Composable
private fun ConfirmDialog(
    title: @Composable () -> Unit,
    confirm: @Composable RowScope.() -> Unit,
    dismiss: @Composable RowScope.() -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton({ onConfirm(); onDismiss() }, content = confirm) },
    dismissButton = { TextButton(onDismiss, content = dismiss) },
    title = title,
)

/** 一到两个输入框的对话框;第一个为必填,确认时交出去掉首尾空白的各框内容。 */
@Composable
private fun InputDialog(
    title: @Composable () -> Unit,
    labels: List<@Composable () -> Unit>,
    confirm: @Composable RowScope.() -> Unit,
    dismiss: @Composable RowScope.() -> Unit,
    onConfirm: (List<String>) -> Unit,
    initial: String = "",
    error: String? = null,
    busy: Boolean = false,
    onDismiss: () -> Unit,
) {
    val values = remember { mutableStateListOf(initial, "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ onConfirm(values.map { it.trim() }) }, enabled = values[0].isNotBlank() && !busy, content = confirm)
        },
        dismissButton = { TextButton(onDismiss, content = dismiss) },
        title = title,
        text = {
            Column {
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(values[i], { values[i] = it }, label = label, singleLine = true)
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
