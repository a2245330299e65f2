/*
 * Renders the home tab from a MainUiState: a carousel of the first few home songs over a
 * primary-colored backing box, and below it a pull-to-refresh area showing the remaining songs or
 * a login, skeleton, error or empty placeholder. HomeScreen never changes the state itself; every
 * tap, long-press action, refresh or load-more request goes out through its callbacks. The
 * carousel and the list share one song list split at FEATURED_COUNT, and each passes the full list
 * and the matching full-list index to onPlay. A floating locate button bumps a counter that
 * restarts an effect, which asks onLocate for an index and scrolls the list to it.
 */
package dev.taltebex.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import dev.taltebex.domain.Song
import dev.taltebex.ui.HomeSource
import dev.taltebex.ui.MainUiState
import dev.taltebex.ui.common.FlatRefreshIndicator
import dev.taltebex.ui.common.PlayingEqualizer
import dev.taltebex.ui.common.SkeletonList
import dev.taltebex.ui.common.SongList
import dev.taltebex.ui.common.StateHint
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Each card's share of the width left after PAGER_START; on a 360dp screen that is (360 - 36) *
 * 0.48 ≈ 155.5dp, so about two cards show at once.
 */
private const val CARD_WIDTH_FRACTION = 0.48f
/**
 * Share of the card height that sits over the backing box; with CARD_H at 190dp, 155.8dp overlaps
 * it and the rest hangs below.
 */
private const val CARD_OVER_YELLOW = 0.82f
private val YELLOW_SIDE_MARGIN = 16.dp
private val YELLOW_INNER_H = 20.dp
private val TITLE_TOP = 10.dp
private val TITLE_ROW_H = 40.dp
private val CARD_H = 190.dp
/**
 * Start inset of the pager, 16dp + 20dp = 36dp, so the first card lines up inside the backing box
 * rather than at its edge.
 */
private val PAGER_START = YELLOW_SIDE_MARGIN + YELLOW_INNER_H
/**
 * Number of leading homeSongs shown as cards; the list below drops exactly this many and adds it
 * back to tapped indices, so both places must agree on it.
 */
private const val FEATURED_COUNT = 3
/**
 * Milliseconds between automatic carousel turns.
 */
private const val AUTO_CAROUSEL_MS = 8000L

/**
 * Holds only UI state here (list scroll, pull state, locate counter); all data comes from state.
 * onLocate defaults to returning null, so without it the locate button scrolls nothing.
 */
@Composable
fun HomeScreen(
    state: MainUiState,
    onPlay: (List<Song>, Int) -> Unit,
    onPlayPause: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onLogin: () -> Unit,
    onPlayNext: (Song) -> Unit = {},
    onAddToQueue: (Song) -> Unit = {},
    onFavorite: (Song) -> Unit = {},
    onDownload: (Song) -> Unit = {},
    onLocate: suspend () -> Int? = { null },
    onSelectSource: (HomeSource) -> Unit = {},
) {
    // Created here rather than inside SongList so the locate effect can scroll the same list.
    val listState = rememberLazyListState()
    // 定位:locateTick 变化时向 onLocate 要当前歌曲在列表里的索引并滚过去,
    // index 为 null 则什么也不做。
    var locateTick by remember { mutableIntStateOf(0) }
    // The effect also runs on first composition with tick 0, so onLocate is called once when the
    // screen is entered, not only on button taps.
    LaunchedEffect(locateTick) {
        val index = onLocate() ?: return@LaunchedEffect
        // The index is applied as-is to the list's items, which begin at the song after the
        // featured ones; a negative value scrolls to the top.
        listState.animateScrollToItem(index.coerceAtLeast(0))
    }
    val pullState = rememberPullToRefreshState()
    // Read into a local so the null check in the branch below smart-casts it to a String for
    // ErrorHomeList.
    val homeError = state.homeError
    // The outer Box lets the locate button float at the bottom end over the whole column.
    Box(modifier = Modifier.fillMaxSize()) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        HomeSourceBar(state.homeSource, onSelectSource)
        // During a first load with no songs this draws nothing, leaving the skeleton as the only
        // content.
        FeaturedSection(
            songs = state.homeSongs,
            loading = state.homeLoading,
            currentMediaId = state.player.currentMediaId,
            isPlaying = state.player.isPlaying,
            onPlay = onPlay,
            onTogglePlayPause = onPlayPause,
            onPlayNext = onPlayNext,
            onAddToQueue = onAddToQueue,
            onFavorite = onFavorite,
            onDownload = onDownload,
        )

        // The spinner shows only when a reload happens over existing songs; a first load gets the
        // skeleton instead. weight(1f) gives this area all the height left under the carousel.
        PullToRefreshBox(
            isRefreshing = state.homeLoading && state.homeSongs.isNotEmpty(),
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = pullState,
            indicator = {
                FlatRefreshIndicator(
                    state = pullState,
                    isRefreshing = state.homeLoading && state.homeSongs.isNotEmpty(),
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            },
        ) {
            // Branch order matters: needing login wins even while loading, and an error replaces
            // content only when there are no songs to show.
            when {
                state.homeNeedsLogin -> LoginRequiredList(onLogin)
                // 首次加载无数据:骨架屏按歌曲行版式占位
                state.homeLoading && state.homeSongs.isEmpty() -> SkeletonList(8)
                // 加载失败且还没拿到任何数据:显示带"重试"的提示而非空列表。
                // 已有数据时继续展示已有数据。
                homeError != null && state.homeSongs.isEmpty() -> ErrorHomeList(homeError, onRefresh)
                // If there are three or fewer songs, the list below receives an empty list because
                // all of them sit in the carousel. A tap on list row 0 plays homeSongs index 3.
                state.homeSongs.isEmpty() -> EmptyHomeList()
                else -> SongList(
                    songs = state.homeSongs.drop(FEATURED_COUNT),
                    onSongClick = { _, index -> onPlay(state.homeSongs, index + FEATURED_COUNT) },
                    currentMediaId = state.player.currentMediaId,
                    isPlaying = state.player.isPlaying,
                    onPlayNext = onPlayNext,
                    onAddToQueue = onAddToQueue,
                    onFavorite = onFavorite,
                    onDownload = onDownload,
                    hasMore = state.homeHasMore,
                    transparentBackground = false,
                    loadingMore = state.homeLoadingMore,
                    onLoadMore = onLoadMore,
                    listState = listState,
                    topPadding = 12.dp,
                )
            }
        }
    }
        // 定位按钮:只在"当前播放的歌就是本页之一"时显示,点击滚动到最近播放里该歌(半透明,不抢眼)
        if (state.player.currentMediaId != null && state.homeSongs.any { it.mediaId == state.player.currentMediaId }) {
            // Used with a null indication, so tapping the button shows no ripple.
            val locateInteraction = remember { MutableInteractionSource() }
            // Each tap increments locateTick, which cancels and restarts the locate LaunchedEffect
            // even if a previous scroll is still animating.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 30.dp, bottom = 20.dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                    .clickable(interactionSource = locateInteraction, indication = null) { locateTick++ },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.MyLocation, contentDescription = "定位当前播放", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Shows up to FEATURED_COUNT cards in a horizontal pager and turns pages on a timer. Tapping the
 * card of the current song toggles play/pause. Tapping another card plays the full list from that
 * page; the page number equals its index in songs because featured is a prefix of songs.
 */
@Composable
private fun FeaturedSection(
    songs: List<Song>,
    loading: Boolean,
    currentMediaId: String?,
    isPlaying: Boolean,
    onPlay: (List<Song>, Int) -> Unit,
    onTogglePlayPause: () -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onFavorite: (Song) -> Unit,
    onDownload: (Song) -> Unit,
) {
    // Returning early drops the pager state and the timer effect, and both start fresh once songs
    // arrive.
    if (loading && songs.isEmpty()) return
    val featured = songs.take(FEATURED_COUNT)
    val pagerState = rememberPagerState(pageCount = { featured.size })
    // The pager's top edge is 8 + 10 + 40 = 58dp, where the title area of the backing box ends.
    val pagerTop = 8.dp + TITLE_TOP + TITLE_ROW_H

    // Keyed on the card count, so the loop restarts when it changes; with zero or one card the
    // loop body never runs.
    LaunchedEffect(featured.size) {
        // 上次自动翻到的页;当前页落在它前面(被打断或手动回翻)时回到第一页
        var lastTarget = -1
        while (isActive && featured.size > 1) {
            delay(AUTO_CAROUSEL_MS)
            // A turn is skipped while the user drags or an animation runs; the next try comes a
            // full period later.
            if (!pagerState.isScrollInProgress) {
                val currentPage = pagerState.currentPage
                // Example with three cards: an automatic turn 0→1 sets lastTarget to 1. If the
                // user then swipes back to 0, 1 > 0 counts as moved back, so the next turn goes to
                // 0 instead of 1. It also wraps to 0 once the pager can't scroll forward.
                val movedBack = lastTarget > currentPage
                val nextPage = if (!movedBack && pagerState.canScrollForward) {
                    (currentPage + 1).coerceAtMost(featured.size - 1)
                } else {
                    0
                }
                // Resetting to -1 after a wrap keeps page 0 from ever looking like a backward
                // move.
                lastTarget = if (nextPage == 0) -1 else nextPage
                try {
                    // A user drag during this animation interrupts it with a cancellation
                    // exception.
                    pagerState.animateScrollToPage(nextPage)
                } catch (e: Exception) {
                    // Interruptions of the animation alone are swallowed so the loop keeps going.
                    // When the effect itself is cancelled (leaving composition or a new card
                    // count), the exception is rethrown to end it.
                    if (!isActive) throw e
                }
            }
        }
    }

    // Supplies maxWidth for the card width. The backing box and the pager are stacked in this one
    // Box, with the pager placed by its own padding.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 18.dp),
    ) {
        // Width is measured after PAGER_START, so the fraction applies to the visible pager area,
        // not to the whole screen.
        val cardWidth = (maxWidth - PAGER_START) * CARD_WIDTH_FRACTION

        // 黄色底卡:标题区高度加上卡片高度的 CARD_OVER_YELLOW 部分
        Box(
            modifier = Modifier
                .padding(start = YELLOW_SIDE_MARGIN, top = 8.dp, end = YELLOW_SIDE_MARGIN)
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.primary,
                    RoundedCornerShape(16.dp),
                )
                .height(TITLE_TOP + TITLE_ROW_H + CARD_H * CARD_OVER_YELLOW),
        )

        // Floating pager: 占黄色卡对应区段的左约一半,可左右切换;点击进入播放对应歌曲。
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = PAGER_START, top = pagerTop)
                .fillMaxWidth()
                .height(CARD_H),
            pageSize = PageSize.Fixed(cardWidth),
            pageSpacing = 12.dp,
        ) { page ->
            val song = featured[page]
            // Decides both the card's tap action and whether it shows the equalizer.
            val isCurrent = song.mediaId == currentMediaId
            FeaturedSongCard(
                song = song,
                isCurrent = isCurrent,
                isPlaying = isPlaying,
                onClick = { if (isCurrent) onTogglePlayPause() else onPlay(songs, page) },
                onPlayNext = onPlayNext,
                onAddToQueue = onAddToQueue,
                onFavorite = onFavorite,
                onDownload = onDownload,
            )
        }
    }
}

/**
 * Draws one carousel card with its cover, a darkening gradient and a play or equalizer badge. A
 * tap calls onClick. A long press opens a menu of four song actions; each action closes the menu
 * before calling its callback.
 */
@Composable
private fun FeaturedSongCard(
    song: Song,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onPlayNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onFavorite: (Song) -> Unit,
    onDownload: (Song) -> Unit,
) {
    // A current song that is paused still shows the play icon, not the equalizer.
    val showEqualizer = isCurrent && isPlaying
    var menuExpanded by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CARD_H)
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .combinedClickable(onClick = onClick, onLongClick = { menuExpanded = true }),
        contentAlignment = Alignment.TopStart,
    ) {
        // Without a cover URL, a centered note icon fills the card instead.
        if (song.coverUrl != null) {
            AsyncImage(
                model = song.coverUrl,
                contentDescription = song.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // 底部渐变压暗
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.45f to Color.Transparent,
                        1.0f to Color.Black.copy(alpha = 0.55f),
                    ),
                ),
        )
        // The gradient under the badge keeps the white icon readable on light covers.
        if (showEqualizer) {
            PlayingEqualizer(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .size(width = 24.dp, height = 18.dp),
                isPlaying = true,
            )
        } else {
            Icon(
                Icons.Rounded.PlayArrow,
                contentDescription = "播放${song.title}",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(14.dp)
                    .size(32.dp),
                tint = Color.White,
            )
        }
        // The menu is only composed while open and anchors to this card's Box.
        if (menuExpanded) {
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                DropdownMenuItem(
                    text = { Text("下一首播放") },
                    onClick = { menuExpanded = false; onPlayNext(song) },
                    leadingIcon = { Icon(Icons.Rounded.SkipNext, contentDescription = null) },
                )
                DropdownMenuItem(
                    text = { Text("添加到队列") },
                    onClick = { menuExpanded = false; onAddToQueue(song) },
                    leadingIcon = { Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = null) },
                )
                DropdownMenuItem(
                    text = { Text("收藏") },
                    onClick = { menuExpanded = false; onFavorite(song) },
                    leadingIcon = { Icon(Icons.Rounded.FavoriteBorder, contentDescription = null) },
                )
                DropdownMenuItem(
                    text = { Text("下载") },
                    onClick = { menuExpanded = false; onDownload(song) },
                    leadingIcon = { Icon(Icons.Rounded.Download, contentDescription = null) },
                )
            }
        }
    }
}

/**
 * A tap anywhere on the screen-sized hint calls onLogin. A LazyColumn is used so the surrounding
 * pull-to-refresh still has a scrollable child to pull.
 */
@Composable
private fun LoginRequiredList(onLogin: () -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            // fillParentMaxSize makes the single item as tall as the viewport, so the hint is
            // centered and the whole area is tappable.
            Box(modifier = Modifier.fillParentMaxSize().clickable(onClick = onLogin)) {
                StateHint(
                    icon = Icons.Rounded.AccountCircle,
                    title = "最近播放需要登录",
                    subtitle = "点这里扫码登录,登录后同步你的播放记录",
                )
            }
        }
    }
}

/**
 * Retrying calls the same onRefresh as a pull. A blank message falls back to the default network
 * text.
 */
@Composable
private fun ErrorHomeList(message: String, onRetry: () -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Box(modifier = Modifier.fillParentMaxSize()) {
                StateHint(
                    icon = Icons.Rounded.CloudOff,
                    title = "加载失败",
                    subtitle = message.ifBlank { "网络开小差了,请检查连接后重试" },
                    onAction = onRetry,
                )
            }
        }
    }
}

/** 当前源的标题、副标题，以及切换各个源的标签。 */
@Composable
private fun HomeSourceBar(current: HomeSource, onSelect: (HomeSource) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp)) {
        Text(current.title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        Text(current.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HomeSource.entries.forEach { source ->
                FilterChip(selected = source == current, onClick = { onSelect(source) }, label = { Text(source.label) })
            }
        }
    }
}

/**
 * Draws nothing, but keeps one scrollable item so an empty result can still be pulled to refresh.
 */
@Composable
private fun EmptyHomeList() {
    LazyColumn(modifier = Modifier.fillMaxSize()) { item { } }
}
