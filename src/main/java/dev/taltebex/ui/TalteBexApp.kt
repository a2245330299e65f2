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
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import dev.taltebex.ui.common.ThemedNoticeHost
import dev.taltebex.ui.home.HomeScreen
import dev.taltebex.ui.player.PlayerScreen

@Composable
fun TalteBexApp(nav: NavHostController, vm: MainViewModel) {
    val state by vm.state.collectAsState()
    val queueNotice by vm.queueNotice.collectAsState()
    val downloadMessage by vm.downloadMessage.collectAsState()
    val unfavResult by vm.unfavResult.collectAsState()
    val context = LocalContext.current
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    var showQueue by remember { mutableStateOf(false) }
    var showPlayer by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    fun openTab(tabRoute: String) = nav.navigate(tabRoute) {
        popUpTo(Routes.HOME) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }

    Box {
        Scaffold(
            bottomBar = {
                Column {
                    if (state.player.currentMediaId != null) {
                        MiniPlayerBar(
                            state = state.player,
                            onPlayPause = PlayPauseRef(vm),
                            onQueue = { showQueue = true },
                            onClick = { showPlayer = true },
                            positionProvider = CurrentPositionRef(vm),
                        )
                    }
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
                        onDownload = { vm.downloadSong(context, it) },
                        onLocate = { homeScrollTarget(vm) },
                        onSelectSource = vm::selectHomeSource,
                    )
                }
            }
        }
        if (showPlayer && state.player.currentMediaId != null) {
            PlayerScreen(
                vm = vm,
                onBack = { showPlayer = false },
                onOpenQueue = { showQueue = true },
                // 收藏面板（FavoritePickerDialog）合并时在这里接上。
                onFavorite = {},
            )
        }
        if (confirmClear) {
            AlertDialog(
                onDismissRequest = { confirmClear = false },
                confirmButton = {
                    TextButton(
                        onClick = { vm.clearQueue(); confirmClear = false; showQueue = false },
                        content = ComposableSingletonsTalteBexAppKt.lambda1281721513,
                    )
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }, content = ComposableSingletonsTalteBexAppKt.lambda1970848231)
                },
                title = ComposableSingletonsTalteBexAppKt.`lambda-1964228990`,
            )
        }
        // One notice at a time: queue notices first, then download results, then the unfavourite
        // recheck; each is consumed once it has been shown. The unfavourite outcome itself is
        // already a queue notice, so only a recheck that still finds the song gets its own line.
        val unfavText = unfavResult?.let { (_, stillFavorited) -> if (stillFavorited) "复查仍在收藏夹中,请稍后再试" else "" }
        when {
            queueNotice != null -> ThemedNoticeHost(queueNotice, vm::consumeQueueNotice)
            downloadMessage != null -> ThemedNoticeHost(downloadMessage, vm::consumeDownloadMessage)
            else -> ThemedNoticeHost(unfavText, CallConsumeUnfavResult(vm))
        }
    }
}
