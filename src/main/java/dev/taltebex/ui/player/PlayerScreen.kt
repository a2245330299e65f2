/*
 * The full player page that the mini player opens. Over a dimmed cover it shows the cover, or the
 * MV box while the video source is on, with hot replies flying over it as danmaku; the title and
 * artist; the lyrics, with the hot replies as a list in a bottom drawer (by
 * SettingsStore.danmakuMode); the seek bar; play mode, previous, play/pause, next and speed; and
 * the sleep timer, favourite, download, lyric offset and lyric source actions. Back closes it.
 */
package dev.taltebex.ui.player

import android.app.Activity
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Comment
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.OndemandVideo
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.media3.common.Player
import coil3.compose.AsyncImage
import dev.taltebex.TalteBexApp
import dev.taltebex.data.ReplyRepository
import dev.taltebex.data.ReplyRepository.HotReply
import dev.taltebex.data.lyric.LyricCandidate
import dev.taltebex.domain.Song
import dev.taltebex.domain.formatClock
import dev.taltebex.player.PlayerState
import dev.taltebex.ui.CallAdjustLyricOffset
import dev.taltebex.ui.CallCyclePlayMode
import dev.taltebex.ui.CallNext
import dev.taltebex.ui.CallPrevious
import dev.taltebex.ui.CallSeekTo
import dev.taltebex.ui.CallToggleVideo
import dev.taltebex.ui.CurrentPositionRef
import dev.taltebex.ui.LyricUiState
import dev.taltebex.ui.MainViewModel
import dev.taltebex.ui.PlayPauseRef
import dev.taltebex.ui.SetSleepTimerRef
import dev.taltebex.ui.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 歌词偏移每次调整的步长（毫秒）。 */
private const val LYRIC_STEP_MS = 500L

/**
 * Playback, settings and sleep-timer state are read as Compose state, so every change recomposes
 * the page. The current media id, or an empty string when there is none, keys the hot-reply state
 * below. A new song therefore starts with an empty list and no aid. The reply sheet and the lyric
 * dialog sit outside the white content-colour provider, so they keep the theme's colours.
 */
@Composable
fun PlayerScreen(
    vm: MainViewModel,
    onBack: () -> Unit,
    onOpenQueue: () -> Unit,
    onFavorite: (Song) -> Unit,
    /** 这首已在收藏夹里（上次选择框确认时有勾选）：红心填实，再点就到处取消收藏。 */
    isFavorite: Boolean = false,
) {
    val state by vm.state.collectAsState()
    val settings by SettingsStore.state.collectAsState()
    val sleepLeft by vm.sleepMinutesLeft.collectAsState()
    val player = state.player
    val bvid = player.currentMediaId.orEmpty()
    val context = LocalContext.current
    // The application object supplies the theme store, read when the page opens, and the auth
    // store, read on each like.
    val app = context.applicationContext as TalteBexApp
    val scope = rememberCoroutineScope()
    // While this page is in the composition, the system back gesture goes to onBack.
    BackHandler(onBack = onBack)

    // 深色底页：进来时状态栏换浅色图标，离开时按主题还原。
    DisposableEffect(context) {
        // bars is null when the context is not an Activity, and the next line then does nothing.
        val bars = (context as? Activity)?.let { WindowCompat.getInsetsController(it.window, it.window.decorView) }
        bars?.isAppearanceLightStatusBars = false
        // The theme's dark flag is read once, when the effect starts. RestoreStatusBarAppearance
        // supplies the dispose result that the effect block must end with.
        RestoreStatusBarAppearance(bars, app.themeStore.state.value.dark)
    }

    // MV 画面：本宿主没有 SurfaceView，画面交给一块 SurfaceTexture 上的 Surface。MV 开时交给播放器，
    // 关掉后等画面淡出再撤下；离开播放页时先撤下再释放。
    val surface = remember { Surface(SurfaceTexture(false)) }
    // This runs again on every change of isVideo, and once on entry. True attaches the remembered
    // surface; false goes through delayThenClearSurface. If the value flips again before that run
    // ends, Compose cancels the old coroutine before starting the new one.
    LaunchedEffect(player.isVideo) {
        if (player.isVideo) vm.setVideoSurface(surface) else delayThenClearSurface(vm::setVideoSurface)
    }
    // Effects are disposed in reverse order of declaration. The effect on the next line therefore
    // detaches the surface from the player before this one releases it, so these two must stay in
    // this order.
    DisposableEffect(surface) { onDispose { surface.release() } }
    DisposableEffect(Unit) { VideoSurfaceDisposable(vm::setVideoSurface) }

    // The position is polled every 200 ms rather than observed, so the slider, clock and lyrics
    // trail real playback by at most about that much. The loop stops when the page leaves the
    // composition and its coroutine is cancelled.
    var positionMs by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        while (true) {
            positionMs = CurrentPositionRef(vm)()
            delay(200)
        }
    }

    // 热评：按 bvid 查 aid 再拉；点赞要 csrf（bili_jct）和这里记下的 aid。
    val hotReplies = remember(bvid) { mutableStateOf<List<HotReply>>(emptyList()) }
    // These are remembered per media id, so switching songs drops the old list, aid and error.
    val repliesAid = remember(bvid) { mutableStateOf<Long?>(null) }
    val replyError = remember(bvid) { mutableStateOf<String?>(null) }
    // The lambda is remembered once but reads the auth store each time it is called, so a login
    // made while the page is open is seen by the next like.
    val getCsrf = remember { { app.authStore.state.value.biliJct } }
    // This restarts on a new song or a mode change. It skips when there is no media id, when the
    // mode is negative, or when an aid is already stored for this song, so toggling the mode does
    // not reload a list that already loaded.
    LaunchedEffect(bvid, settings.danmakuMode) {
        if (bvid.isEmpty() || settings.danmakuMode < 0 || repliesAid.value != null) return@LaunchedEffect
        try {
            val aid = LoadRepliesAidFetcher(vm.favoriteRepository)(bvid)
            // A null aid still fetches with 0, but repliesAid then stays null. Likes are then
            // refused, and the next mode change tries the load again.
            hotReplies.value = ReplyRepository.hotReplies(aid ?: 0L)
            // The aid is stored only after the list arrives, so a failure in either call leaves it
            // null and shows the error instead.
            repliesAid.value = aid
        } catch (e: Exception) {
            replyError.value = e.message ?: "热评加载失败"
        }
    }
    // These flags are not keyed on the song, so an open sheet, dialog or menu stays open across a
    // track change.
    var showReplies by remember { mutableStateOf(false) }
    var pickingLyric by remember { mutableStateOf(false) }
    var sleepMenu by remember { mutableStateOf(false) }

    // Every icon and text inside defaults to white over the dark backdrop.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Box(Modifier.fillMaxSize().background(Color(0xFF141418)).pointerInput(Unit) {}) {
            // The same artwork, cropped to fill the page at 22% opacity, forms the dimmed
            // background.
            AsyncImage(
                model = player.artworkUri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.22f),
                contentScale = ContentScale.Crop,
            )
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.Rounded.KeyboardArrowDown, "收起播放页") }
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = { CallToggleVideo(vm)({}) }) {
                        Icon(
                            Icons.Rounded.OndemandVideo,
                            if (player.isVideo) "关闭 MV" else "MV",
                            tint = if (player.isVideo) MaterialTheme.colorScheme.primary else Color.White,
                        )
                    }
                    IconButton(onClick = { pickingLyric = true }) { Icon(Icons.Rounded.Lyrics, "换歌词") }
                    IconButton(onClick = onOpenQueue) { Icon(Icons.AutoMirrored.Rounded.QueueMusic, "播放队列") }
                }
                // Children of this Box are drawn in order, so the MV box covers the cover and the
                // danmaku layer sits over both.
                Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = player.artworkUri,
                        contentDescription = "封面",
                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    MvBox(player)
                    // danmakuMode picks where hot replies show. 0 flies them over this box; 1 puts
                    // them in the bottom sheet opened from the comment button; a negative value
                    // stops them loading at all.
                    if (settings.danmakuMode == 0) {
                        ReplyDanmaku(hotReplies.value, Modifier.fillMaxSize()) {
                            toggleReplyLike(getCsrf, scope, replyError, hotReplies, repliesAid, it)
                        }
                    }
                }
                Text(player.title.orEmpty(), style = MaterialTheme.typography.titleLarge, maxLines = 1, modifier = Modifier.padding(top = 12.dp))
                Text(player.artist.orEmpty(), style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.7f))
                // weight(1f) gives the lyrics all the height left between the header and the
                // controls.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    LyricView(state.lyric, positionMs, CallSeekTo(vm), onArtwork = true)
                }
                // This shows the last reply-load or like error until a later like succeeds or the
                // song changes.
                replyError.value?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error) }
                // 拖动时先只动滑块，松手才跳转。
                var dragFraction by remember { mutableStateOf<Float?>(null) }
                // Clamping to at least 1 keeps the divisions below defined while the duration is 0
                // or less. With duration 0 and position 500, the fraction is 500, clamped to 1.
                val duration = player.durationMs.coerceAtLeast(1L)
                // With no drag, position 60000 of 240000 gives 0.25. While dragging, the thumb
                // follows dragFraction and ignores the polled position. On release it seeks to
                // fraction times duration, so 0.5 on a 240000 ms track seeks to 120000 ms. It then
                // clears the fraction so the thumb follows playback again.
                Slider(
                    value = dragFraction ?: (positionMs.toFloat() / duration).coerceIn(0f, 1f),
                    onValueChange = { dragFraction = it },
                    onValueChangeFinished = {
                        dragFraction?.let { CallSeekTo(vm)((it * duration).toLong()) }
                        dragFraction = null
                    },
                )
                Row {
                    Text(positionMs.formatClock(), style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.weight(1f))
                    Text(player.durationMs.formatClock(), style = MaterialTheme.typography.labelSmall)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    // Shuffle is checked first, so it wins over repeat-one. Every other repeat
                    // mode, including off, shows the list-repeat icon.
                    IconButton(onClick = CallCyclePlayMode(vm)) {
                        when {
                            player.shuffleEnabled -> Icon(Icons.Rounded.Shuffle, "随机播放")
                            player.repeatMode == Player.REPEAT_MODE_ONE -> Icon(Icons.Rounded.RepeatOne, "单曲循环")
                            else -> Icon(Icons.Rounded.Repeat, "列表循环")
                        }
                    }
                    IconButton(onClick = CallPrevious(vm)) { Icon(Icons.Rounded.SkipPrevious, "上一首") }
                    IconButton(onClick = PlayPauseRef(vm), modifier = Modifier.size(56.dp)) {
                        Icon(if (player.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (player.isPlaying) "暂停" else "播放", Modifier.size(40.dp))
                    }
                    IconButton(onClick = CallNext(vm)) { Icon(Icons.Rounded.SkipNext, "下一首") }
                    // This steps to the next speed in SPEED_STEPS and wraps from the last to the
                    // first. With four steps, index 3 goes to (3 + 1) % 4 = 0. If the current
                    // speed is not in the list, indexOf gives -1 and the first step is chosen.
                    TextButton(onClick = {
                        val steps = SettingsStore.SPEED_STEPS
                        SettingsStore.setPlaybackSpeed(steps[(steps.indexOf(settings.playbackSpeed) + 1) % steps.size], vm::setPlaybackSpeed)
                    }) { Text("${settings.playbackSpeed}x", color = Color.White) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        TextButton(onClick = { sleepMenu = true }) {
                            Icon(Icons.Rounded.Bedtime, null, tint = Color.White)
                            // While a timer runs, this shows the remaining minutes; otherwise it
                            // shows the plain timer label.
                            Text(sleepLeft?.let { "$it 分钟" } ?: "定时", color = Color.White)
                        }
                        DropdownMenu(sleepMenu, onDismissRequest = { sleepMenu = false }) {
                            listOf(15, 30, 60, 90).forEach { m ->
                                DropdownMenuItem(text = { Text("$m 分钟后停止") }, onClick = { SetSleepTimerRef(vm)(m); sleepMenu = false })
                            }
                            // The cancel entry appears only while a timer is active.
                            if (sleepLeft != null) {
                                DropdownMenuItem(text = { Text("关闭定时") }, onClick = { vm.cancelSleepTimer(); sleepMenu = false })
                            }
                        }
                    }
                    // If the song is already a favourite, the tap removes it everywhere. Otherwise
                    // it builds a Song from the player's fields and hands it to onFavorite. The
                    // duration is cut to whole seconds, so 215900 ms becomes 215.
                    IconButton(onClick = {
                        if (isFavorite) vm.unfavoriteEverywhere(bvid)
                        else onFavorite(Song(bvid, title = player.title.orEmpty(), artist = player.artist.orEmpty(), coverUrl = player.artworkUri, durationSec = player.durationMs / 1000))
                    }) {
                        if (isFavorite) Icon(Icons.Rounded.Favorite, "取消收藏", tint = MaterialTheme.colorScheme.primary)
                        else Icon(Icons.Rounded.FavoriteBorder, "收藏")
                    }
                    IconButton(onClick = { vm.downloadCurrentSong(context) }) { Icon(Icons.Rounded.Download, "下载") }
                    // Each tap moves the lyric offset by LYRIC_STEP_MS: negative on this button,
                    // positive two buttons further on.
                    IconButton(onClick = { CallAdjustLyricOffset(vm)(-LYRIC_STEP_MS) }) { Icon(Icons.Rounded.Remove, "歌词提前") }
                    // The offset shows in seconds with a sign and one decimal. -1500 ms reads
                    // -1.5s, and any lyric state other than Ready reads +0.0s.
                    Text("%+.1fs".format(((state.lyric as? LyricUiState.Ready)?.offsetMs ?: 0L) / 1000f), style = MaterialTheme.typography.labelSmall)
                    IconButton(onClick = { CallAdjustLyricOffset(vm)(LYRIC_STEP_MS) }) { Icon(Icons.Rounded.Add, "歌词延后") }
                    // The comment button exists only in mode 1, the only mode in which the sheet
                    // below can open.
                    if (settings.danmakuMode == 1) {
                        IconButton(onClick = { showReplies = true }) {
                            Icon(Icons.AutoMirrored.Rounded.Comment, "热评")
                        }
                    }
                }
            }
        }
    }
    // 列表模式的热评是播放页上的底部抽屉，和播放队列一样下滑或点外面收起；歌词留在后面。
    if (showReplies && settings.danmakuMode == 1) {
        // skipPartiallyExpanded makes the sheet open fully. Its state is created anew each time
        // the sheet enters the composition.
        ModalBottomSheet(onDismissRequest = { showReplies = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            LazyColumn {
                // Rows are emitted by index. HotReplyItem receives the same state holders as the
                // danmaku path, so a like made here updates the shared list.
                val row = HotReplyItem(hotReplies.value, getCsrf, scope, replyError, hotReplies, repliesAid)
                items(hotReplies.value.size) { row(this, it) }
            }
        }
    }
    // Any close of the dialog, whether by its button, by dismissal or by picking a candidate,
    // clears the flag and removes it.
    if (pickingLyric) LyricSourceDialog(vm, player) { pickingLyric = false }
}

/** MV 占位：播放器不解码画面，这里按视频尺寸留出黑框并写明尺寸；关掉时淡出。 */
@Composable
private fun MvBox(player: PlayerState) {
    // Once both sizes are known, this uses the video's own width-to-height ratio, so 1920×1080
    // gives about 1.78. Otherwise it falls back to 16:9.
    val ratio = if (player.videoWidth > 0 && player.videoHeight > 0) player.videoWidth.toFloat() / player.videoHeight else 16f / 9f
    // Hiding fades out over 600 ms; showing uses AnimatedVisibility's default enter transition.
    AnimatedVisibility(player.isVideo, exit = fadeOut(tween(600))) {
        Box(Modifier.fillMaxHeight().aspectRatio(ratio).background(Color.Black), contentAlignment = Alignment.Center) {
            Text(if (player.videoWidth > 0) "MV ${player.videoWidth}×${player.videoHeight}" else "MV 加载中…")
        }
    }
}

/** 点赞或取消点赞一条热评；成功后就地改这条的状态和赞数。 */
internal fun toggleReplyLike(
    getCsrf: () -> String?,
    scope: CoroutineScope,
    replyError: MutableState<String?>,
    hotReplies: MutableState<List<HotReply>>,
    repliesAid: MutableState<Long?>,
    r: HotReply,
) {
    // Both the csrf token and the aid must be present. Otherwise the error is set and no request
    // is made.
    val csrf = getCsrf()
    val aid = repliesAid.value
    if (csrf == null || aid == null) {
        replyError.value = "点赞需要先登录 B 站账号"
        return
    }
    // An action of 1 counts as already liked, so the tap sends an unlike; any other value sends a
    // like.
    val like = r.action != 1
    // The coroutine runs in the page's scope and is cancelled if the page leaves first.
    scope.launch {
        try {
            ReplyRepository.likeReply(aid, r.rpid, like, csrf)
            replyError.value = null
            // Only the entry with the same rpid is replaced, with the new action and a count moved
            // by one: action 0 with 41 likes becomes action 1 with 42. The list mapped here is
            // whichever list is current when the request returns.
            hotReplies.value = hotReplies.value.map {
                if (it.rpid != r.rpid) it
                else it.copy(action = if (like) 1 else 0, likeCount = it.likeCount + if (like) 1 else -1)
            }
        } catch (e: Exception) {
            replyError.value = e.message ?: "点赞失败"
        }
    }
}

/** 换歌词：先列出本曲的候选，也可按关键词搜；点一项就用它替换当前歌词。 */
@Composable
private fun LyricSourceDialog(vm: MainViewModel, player: PlayerState, onDismiss: () -> Unit) {
    // Candidates and the load error are keyed on the media id, and null candidates means still
    // loading. The keyword starts as the title.
    val bvid = player.currentMediaId.orEmpty()
    val candidates = remember(bvid) { mutableStateOf<List<LyricCandidate>?>(null) }
    val loadError = remember(bvid) { mutableStateOf<String?>(null) }
    var keyword by remember { mutableStateOf(player.title.orEmpty()) }
    val scope = rememberCoroutineScope()
    // This song's candidates load once per media id when the dialog opens.
    LaunchedEffect(bvid) { loadLyricCandidates(bvid, vm.lyricRepository, player, candidates, loadError) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("换歌词") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(keyword, { keyword = it }, Modifier.weight(1f), singleLine = true)
                    // Setting candidates to null first brings back the spinner. A failed search
                    // records the error and falls back to an empty list, so the not-found text
                    // shows under the message. The duration is passed in whole seconds.
                    IconButton(onClick = {
                        candidates.value = null
                        scope.launch {
                            candidates.value = try {
                                vm.lyricRepository.searchCandidates(keyword, player.durationMs / 1000)
                            } catch (e: Exception) {
                                loadError.value = e.message ?: "搜索失败"
                                emptyList()
                            }
                        }
                    }) { Icon(Icons.Rounded.Search, "搜索歌词") }
                }
                loadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                val list = candidates.value
                // Null shows the spinner, an empty list shows the not-found text, and any other
                // list shows entries in a column capped at 320.dp.
                when {
                    list == null -> CircularProgressIndicator(Modifier.padding(16.dp))
                    list.isEmpty() -> Text("没有找到歌词", Modifier.padding(vertical = 16.dp))
                    else -> LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        items(list) { c ->
                            Column(
                                Modifier.fillMaxWidth().clickable {
                                    // The chosen candidate is applied for this media id, the
                                    // result replaces the current lyric, and the dialog closes.
                                    vm.replaceLyric(bvid, vm.lyricRepository.applyCandidate(bvid, c))
                                    onDismiss()
                                }.padding(vertical = 8.dp),
                            ) {
                                Text(c.displayTitle, style = MaterialTheme.typography.bodyMedium)
                                // Each entry shows its source and how many lines it has.
                                Text("${c.source} · ${c.lines.size} 行", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        },
    )
}
