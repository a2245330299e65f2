/*
 * The local playlist's page on the shared PlaylistDetailContent: its tracks come from
 * LocalPlaylistStore, playing goes through MainViewModel.playLocalPlaylist (downloaded files play
 * from disk), and songs leave the playlist from a row's menu or a multi-select. Its delete-playlist
 * dialog shows the 歌单 tab's texts for the same dialog.
 */
package dev.taltebex.ui.library

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import dev.taltebex.data.toSong
import dev.taltebex.domain.Song
import dev.taltebex.ui.CallFavoriteSongs
import dev.taltebex.ui.CallPlayNextBatch
import dev.taltebex.ui.MainViewModel

/** 本地歌单内容页:复用 [PlaylistDetailContent],删除歌单后返回。 */
@Composable
fun LocalPlaylistContentScreen(
    vm: MainViewModel,
    playlistId: Long,
    fallbackTitle: String,
    onBack: () -> Unit,
    onFavorite: (Song) -> Unit,
) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val playlists by vm.localPlaylistStore.playlists.collectAsState()
    val playlist = playlists.firstOrNull { it.id == playlistId }
    val songs = remember(playlist) { playlist?.tracks.orEmpty().map { it.toSong() } }
    var showDelete by remember { mutableStateOf(false) }
    var batchSongs by remember { mutableStateOf<List<Song>?>(null) }
    val removeAll = { picked: List<Song> -> vm.removeSongsFromLocalPlaylist(playlistId, picked.map { it.bvid }) }
    PlaylistDetailContent(
        title = playlist?.name ?: fallbackTitle, meta = "本地歌单 · ${songs.size} 首", descLine = "",
        headerCoverUrl = songs.firstOrNull()?.coverUrl, songs = songs, emptyText = "歌单是空的", onBack = onBack,
        onPlay = { _, index -> vm.playLocalPlaylist(playlistId, index) },
        onPlayAll = { vm.playLocalPlaylist(playlistId) },
        onDownloadAll = { vm.downloadAll(context, it) },
        onShuffle = vm::playQueueShuffled,
        currentMediaId = state.player.currentMediaId, isPlaying = state.player.isPlaying,
        onPlayNext = vm::playNext, onAddToQueue = vm::addToQueue, onFavorite = onFavorite,
        onDownload = { vm.downloadSong(context, it) },
        onRemove = { removeAll(listOf(it)) },
        extraMenu = listOf("删除歌单" to { showDelete = true }),
        multiSelect = BatchActions({ vm.downloadAll(context, it) }, { batchSongs = it }, CallPlayNextBatch(vm),
            { it.forEach(vm::addToQueue) }, removeAll, "从歌单移除"),
    )
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton({ showDelete = false; vm.deleteLocalPlaylist(playlistId); onBack() }, content = PlaylistScreenSlots.deleteLocalConfirmText)
            },
            dismissButton = { TextButton({ showDelete = false }, content = PlaylistScreenSlots.deleteLocalDismissText) },
            title = PlaylistScreenSlots.deleteLocalTitle,
        )
    }
    batchSongs?.let { picked ->
        BatchFavoriteDialog(vm.favoriteRepository, picked.size, { ids -> CallFavoriteSongs(vm)(picked, ids); batchSongs = null }, { batchSongs = null })
    }
}
