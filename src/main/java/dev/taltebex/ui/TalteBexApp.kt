/*
 * The app's shell: a NavHost over Routes with the bottom tabs from TopTab, the mini player above
 * the tabs while something is queued, the clear-queue confirm, and the one-off notices the view
 * model publishes (queue changes, downloads, unfavourite results) shown through ThemedNoticeHost.
 */
package dev.taltebex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.NavType
import androidx.navigation.navArgument
import dev.taltebex.domain.Song
import dev.taltebex.player.QueueEntry
import dev.taltebex.ui.common.ThemedNoticeHost
import dev.taltebex.ui.downloads.DownloadedScreen
import dev.taltebex.ui.home.HomeScreen
import dev.taltebex.ui.library.AboutScreen
import dev.taltebex.ui.library.BatchFavoriteDialog
import dev.taltebex.ui.library.CollectionContentScreen
import dev.taltebex.ui.library.FavoritePickerDialog
import dev.taltebex.ui.library.FolderContentScreen
import dev.taltebex.ui.library.LibraryScreen
import dev.taltebex.ui.library.LocalPlaylistContentScreen
import dev.taltebex.ui.library.PlayHistoryScreen
import dev.taltebex.ui.library.PlaylistScreen
import dev.taltebex.ui.player.PlayerScreen
import dev.taltebex.ui.queue.QueueScreen
import dev.taltebex.ui.search.SearchScreen
import dev.taltebex.ui.settings.PlaybackSettingsScreen
import dev.taltebex.ui.settings.SettingsStore
import kotlinx.coroutines.flow.filterNotNull

/**
 * Reads every screen's data from the view model and keeps the overlay flags here, so dialogs,
 * sheets and the full player sit above the navigation and survive tab switches; `remember` holds
 * them across recomposition, not across recreation of the activity.
 */
@Composable
fun TalteBexApp(nav: NavHostController, vm: MainViewModel) {
    // Each `collectAsState` turns a view-model flow into Compose state, so any new value
    // recomposes this function and the screens that get it.
    val state by vm.state.collectAsState()
    val queueNotice by vm.queueNotice.collectAsState()
    val downloadMessage by vm.downloadMessage.collectAsState()
    val unfavResult by vm.unfavResult.collectAsState()
    val context = LocalContext.current
    // Null until the NavHost has set up its first destination. The tab highlight compares this
    // string with each tab's route.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // True while the queue bottom sheet is open. Set from the mini player and from the full
    // player.
    var showQueue by remember { mutableStateOf(false) }
    // True while the full player covers the app. It only shows while something is current, which
    // is checked again where it is drawn.
    var showPlayer by remember { mutableStateOf(false) }
    // Set by the queue's clear button so clearing needs a second tap in the dialog below.
    var confirmClear by remember { mutableStateOf(false) }
    // 「收藏」:非空时弹出收藏夹/本地歌单选择框
    var favoriteTarget by remember { mutableStateOf<Song?>(null) }
    // When non-null, these queue entries are offered to the batch favourite dialog; setting it
    // back to null closes that dialog.
    var favoriteQueue by remember { mutableStateOf<List<QueueEntry>?>(null) }
    // 选择框确认时仍有勾选的歌；到处取消收藏后移出
    var favorited by remember { mutableStateOf<Set<String>>(emptySet()) }
    // 一批下载收尾的汇总(「下载完成」/「已下载 N 首」)作为下载提示出一次,再清掉已结束的任务。
    val downloads = (context.applicationContext as dev.taltebex.TalteBexApp).downloadManager
    // Keyed on the download manager, so collection runs for the life of this composition.
    // `filterNotNull` skips empty event values, so consuming an event cannot blank a message. Each
    // event is copied into the download message first, and only then consumed and the finished
    // tasks cleared.
    LaunchedEffect(downloads) {
        downloads.events.filterNotNull().collect { vm._downloadMessage.value = it; downloads.consumeEvent(); downloads.clearFinished() }
    }
    // Navigates to a tab while keeping one back stack per tab. `popUpTo(HOME)` with `saveState`
    // drops the other tab's pages but saves them. `launchSingleTop` stops a second copy when the
    // tab is tapped again. `restoreState` brings back the pages that were saved for the target
    // tab. The back stack is then at most HOME plus one tab's pages.
    fun openTab(tabRoute: String) = nav.navigate(tabRoute) {
        popUpTo(Routes.HOME) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }

    // The Box layers the full player, the sheet, the dialogs and the notices over the Scaffold, in
    // the order they are declared.
    Box {
        Scaffold(
            bottomBar = {
                Column {
                    // The mini player appears only when the controller reports a current item, so
                    // an empty queue shows just the tab bar.
                    if (state.player.currentMediaId != null) {
                        MiniPlayerBar(
                            state = state.player,
                            onPlayPause = PlayPauseRef(vm),
                            onQueue = { showQueue = true },
                            onClick = { showPlayer = true },
                            positionProvider = CurrentPositionRef(vm),
                        )
                    }
                    // A tab is selected only when the route string equals its route exactly. Inner
                    // pages such as a folder or the settings leave every tab unselected.
                    NavigationBar {
                        TopTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = route == tab.route,
                                onClick = { openTab(tab.route) },
                                icon = { Icon(tab.icon, contentDescription = null) },
                                label = { Text(tab.label) },
                            )
                        }
                    }
                }
            },
        ) { padding ->
            NavHost(nav, startDestination = Routes.HOME, modifier = Modifier.padding(padding)) {
                // The login action switches to the MINE tab through `openTab` rather than pushing
                // a page, so the tab back stacks stay intact.
                composable(Routes.HOME) {
                    HomeScreen(
                        state = state,
                        onPlay = vm::playQueue,
                        onPlayPause = PlayPauseRef(vm),
                        onRefresh = { vm.loadHome(force = true) },
                        onLoadMore = LoadMoreHomeRef(vm),
                        onLogin = { openTab(Routes.MINE) },
                        onPlayNext = PlayNextRef(vm),
                        onAddToQueue = AddToQueueRef(vm),
                        onFavorite = { favoriteTarget = it },
                        onDownload = { vm.downloadSong(context, it) },
                        onLocate = { homeScrollTarget(vm) },
                        onSelectSource = vm::selectHomeSource,
                    )
                }
                // Suggestions are collected inside this destination, so they are only observed
                // while the search page is composed.
                composable(Routes.SEARCH) {
                    SearchScreen(
                        state = state,
                        suggests = vm.suggests.collectAsState().value,
                        onQueryChange = OnQueryChangeRef(vm),
                        onSearch = SearchRef(vm),
                        onSearchTerm = SearchFromHistoryRef(vm),
                        onRemoveHistory = RemoveHistoryRef(vm),
                        onClearHistory = ClearHistoryRef(vm),
                        onEnsureHotKeywords = EnsureHotKeywordsRef(vm),
                        onLoadMore = LoadMoreSearchRef(vm),
                        onPlay = vm::playQueue,
                        onPlayNext = PlayNextRef(vm),
                        onAddToQueue = AddToQueueRef(vm),
                        onDownload = { vm.downloadSong(context, it) },
                        onFavorite = { favoriteTarget = it },
                    )
                }
                // The library page only opens inner routes. These push onto the current stack and
                // return with `popBackStack`.
                composable(Routes.MINE) {
                    LibraryScreen(
                        onOpenPlaybackSettings = { nav.navigate(Routes.PLAYBACK_SETTINGS) },
                        onOpenDownloaded = { nav.navigate(Routes.DOWNLOADED) },
                        onOpenPlayHistory = { nav.navigate(Routes.PLAY_HISTORY) },
                        onOpenAbout = { nav.navigate(Routes.ABOUT) },
                    )
                }
                // The settings screen takes value and setter pairs by position. Playback speed is
                // stored through `SettingsStore`, which also gets the view model's setter to apply
                // the new speed.
                composable(Routes.PLAYBACK_SETTINGS) {
                    val settings by SettingsStore.state.collectAsState()
                    // Minutes left on the sleep timer, recollected while this page is shown.
                    val sleepMinutesLeft by vm.sleepMinutesLeft.collectAsState()
                    PlaybackSettingsScreen(
                        settings.quality, SettingsStore::setQuality,
                        settings.historyLimit, SettingsStore::setHistoryLimit,
                        settings.playbackSpeed, { SettingsStore.setPlaybackSpeed(it, vm::setPlaybackSpeed) },
                        sleepMinutesLeft, SetSleepTimerRef(vm),
                        settings.danmakuMode, SettingsStore::setDanmakuMode,
                        settings.downloadConcurrency, SettingsStore::setDownloadConcurrency,
                        onBack = { nav.popBackStack() },
                    )
                }
                // The current id and playing flag let the page mark the row that is playing. Batch
                // add goes through the single-song handler once per song, in list order.
                composable(Routes.DOWNLOADED) {
                    DownloadedScreen(
                        onBack = { nav.popBackStack() },
                        onPlay = vm::playQueue,
                        onPlayPause = PlayPauseRef(vm),
                        onPlayNext = PlayNextRef(vm),
                        onAddToQueue = AddToQueueRef(vm),
                        currentMediaId = state.player.currentMediaId,
                        isPlaying = state.player.isPlaying,
                        onPlayNextBatch = CallPlayNextBatch(vm),
                        onAddToQueueBatch = { it.forEach(AddToQueueRef(vm)) },
                        onFavoriteBatch = CallFavoriteSongs(vm),
                    )
                }
                // History is collected only while this page is composed, and it is passed with the
                // current id and playing flag for row marking.
                composable(Routes.PLAY_HISTORY) {
                    val history by vm.playHistory.collectAsState()
                    PlayHistoryScreen(
                        history, state.player.currentMediaId, state.player.isPlaying,
                        CallPlayFromHistory(vm), PlayNextRef(vm), AddToQueueRef(vm),
                        onBack = { nav.popBackStack() },
                    )
                }
                // About has no state of its own; back just pops it.
                composable(Routes.ABOUT) { AboutScreen(onBack = { nav.popBackStack() }) }
                // 歌单 tab and the folder / collection / local playlist pages it opens. Playing a
                // whole folder or collection marks it, so its row shows 正在播放.
                fun playAs(key: String): (List<Song>) -> Unit = { songs ->
                    songs.firstOrNull()?.let { vm.markPlayingPlaylist(key, it) }
                    vm.playQueue(songs, 0)
                }
                // Each open action builds a route with its id and title. The target destination
                // below reads them back from its arguments.
                composable(Routes.PLAYLIST) {
                    PlaylistScreen(
                        vm,
                        onOpenFolder = { nav.navigate(Routes.folder(it.id, it.title)) },
                        onOpenCollection = { nav.navigate(Routes.collection(it.mid, it.seasonId, it.title)) },
                        onOpenLocalPlaylist = { nav.navigate(Routes.localPlaylist(it.id, it.name)) },
                        onLogin = { openTab(Routes.MINE) },
                    )
                }
                // `folderId` is declared as a Long argument and read with `!!`, so this page
                // relies on the route always carrying arguments. A missing title becomes an empty
                // string.
                composable(Routes.FOLDER, listOf(navArgument("folderId") { type = NavType.LongType })) { entry ->
                    val id = entry.arguments!!.getLong("folderId")
                    // `playAs` uses the key `folder:<id>`, for example `folder:42`. It marks that
                    // key with the first song and then plays the list from index 0. An empty list
                    // skips the mark but still calls `playQueue`.
                    FolderContentScreen(
                        id, entry.arguments!!.getString("title").orEmpty(), { nav.popBackStack() }, vm::playQueue,
                        playAs("folder:$id"), vm::playQueueShuffled, PlayNextRef(vm), AddToQueueRef(vm), { favoriteTarget = it },
                        { vm.downloadSong(context, it) }, { vm.downloadAll(context, it) }, CallPlayNextBatch(vm),
                        { it.forEach(vm::addToQueue) }, CallFavoriteSongs(vm), state.player.currentMediaId, state.player.isPlaying,
                    )
                }
                // Both ids are Long arguments, and together they form the playing key. With mid 7
                // and season 3, `playAs` marks `mixed:7_3`.
                composable(Routes.COLLECTION, listOf(navArgument("mid") { type = NavType.LongType }, navArgument("seasonId") { type = NavType.LongType })) { entry ->
                    val mid = entry.arguments!!.getLong("mid")
                    val seasonId = entry.arguments!!.getLong("seasonId")
                    CollectionContentScreen(
                        mid, seasonId, entry.arguments!!.getString("title").orEmpty(), { nav.popBackStack() }, vm::playQueue,
                        playAs("mixed:${mid}_$seasonId"), vm::playQueueShuffled, PlayNextRef(vm), AddToQueueRef(vm), { favoriteTarget = it },
                        { vm.downloadSong(context, it) }, { vm.downloadAll(context, it) }, CallPlayNextBatch(vm),
                        { it.forEach(vm::addToQueue) }, CallFavoriteSongs(vm), state.player.currentMediaId, state.player.isPlaying,
                    )
                }
                // The local playlist page gets the view model itself plus its id and name. Only
                // back and favourite are passed as callbacks.
                composable(Routes.LOCAL_PLAYLIST, listOf(navArgument("playlistId") { type = NavType.LongType })) { entry ->
                    LocalPlaylistContentScreen(
                        vm, entry.arguments!!.getLong("playlistId"), entry.arguments!!.getString("title").orEmpty(),
                        { nav.popBackStack() }, { favoriteTarget = it },
                    )
                }
            }
        }
        // The full player is drawn over the Scaffold rather than navigated to. If the queue
        // empties, it hides, but `showPlayer` stays true, so it comes back when an item becomes
        // current again. The heart reads from `favorited`, which the picker dialog updates.
        if (showPlayer && state.player.currentMediaId != null) {
            PlayerScreen(
                vm = vm,
                onBack = { showPlayer = false },
                onOpenQueue = { showQueue = true },
                onFavorite = { favoriteTarget = it },
                isFavorite = state.player.currentMediaId in favorited,
            )
        }
        // The sheet opens fully expanded because partial expansion is skipped. Dismissing it only
        // clears `showQueue`.
        if (showQueue) {
            ModalBottomSheet(onDismissRequest = { showQueue = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
                // Clearing asks for confirmation through `confirmClear` instead of clearing at
                // once. Queue favouriting hands the chosen entries to `favoriteQueue`, which opens
                // the batch dialog.
                QueueScreen(
                    player = state.player,
                    onPlayAt = vm::playAt,
                    onRemove = RemoveFromQueueRef(vm),
                    onMove = MoveInQueueRef(vm),
                    onClear = { confirmClear = true },
                    onCyclePlayMode = CallCyclePlayMode(vm),
                    onPlayRelated = CallPlayRelated(vm),
                    onDownload = { vm.downloadFromQueue(context, it) },
                    onFavoriteQueue = { favoriteQueue = it },
                )
            }
        }
        // On confirm, the view model gets the same entries with the selected folder ids. Both
        // confirm and dismiss set `favoriteQueue` to null, which closes the dialog.
        favoriteQueue?.let { entries ->
            BatchFavoriteDialog(
                vm.favoriteRepository, entries.size,
                onConfirm = { ids -> vm.favoriteFromQueue(entries, ids); favoriteQueue = null },
                onDismiss = { favoriteQueue = null },
            )
        }
        // Confirming clears the queue and closes both the dialog and the queue sheet, so the sheet
        // does not stay open over an empty queue.
        if (confirmClear) {
            AlertDialog(
                onDismissRequest = { confirmClear = false },
                confirmButton = {
                    TextButton(
                        onClick = { vm.clearQueue(); confirmClear = false; showQueue = false },
                        content = TalteBexAppSlots.clearLabel,
                    )
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }, content = TalteBexAppSlots.cancelLabel)
                },
                title = TalteBexAppSlots.clearQueueTitle,
            )
        }
        // While a song is targeted, the picker shows both remote folders and local playlists.
        // Local playlists are collected only while the dialog is open.
        favoriteTarget?.let { song ->
            val localPlaylists by vm.localPlaylistStore.playlists.collectAsState()
            // On dismiss, the dialog reports whether the song is still in some folder, and the
            // bvid is added to or removed from `favorited` to match. Non-null results become
            // notices. Local toggles save or remove the song by playlist id.
            FavoritePickerDialog(
                vm.favoriteRepository, song.bvid, onDismiss = { favoriteTarget = null },
                onDismissWithState = { kept -> favorited = if (kept) favorited + song.bvid else favorited - song.bvid },
                onResult = { it?.let(vm::pushNotice) },
                localPlaylists = localPlaylists,
                onToggleLocal = { pl, add ->
                    if (add) vm.saveSongToLocalPlaylist(pl.id, song) else vm.removeSongFromLocalPlaylist(pl.id, song.bvid)
                },
                onCreateLocal = vm::createLocalPlaylist,
            )
        }
        // One notice at a time: queue notices first, then download results, then the unfavourite
        // recheck; each is consumed once it has been shown. The unfavourite outcome itself is
        // already a queue notice, so only a recheck that still finds the song gets its own line.
        unfavResult?.let { (bvid, stillFavorited) ->
            if (!stillFavorited) LaunchedEffect(bvid) { favorited = favorited - bvid; vm.consumeUnfavResult() }
        }
        when {
            // The consume callback clears this notice, so the next recomposition falls through to
            // the download message.
            queueNotice != null -> ThemedNoticeHost(queueNotice, vm::consumeQueueNotice)
            // A download message waits until no queue notice is pending, then shows once and is
            // consumed by its own callback.
            downloadMessage != null -> ThemedNoticeHost(downloadMessage, vm::consumeDownloadMessage)
            else -> ThemedNoticeHost(unfavResult?.let { "复查仍在收藏夹中,请稍后再试" }, CallConsumeUnfavResult(vm))
        }
    }
}
