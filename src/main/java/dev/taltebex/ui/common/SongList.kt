/*
 * The shared song list and its row: cover, title, artist and length, a playing marker on the
 * current song, an optional play button and a menu of the actions the caller offers. The list
 * asks for the next page through onLoadMore when its last rows come into view.
 */
package dev.taltebex.ui.common

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import dev.taltebex.domain.Song
import dev.taltebex.domain.formatClock
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Every song row comes from the single row value built by SongItemContent, called with the item
 * scope and the index. onSongClick takes a list and an index rather than one song. While
 * loadingMore is true, one spinner item follows the songs.
 */
@Composable
fun SongList(
    songs: List<Song>,
    onSongClick: (List<Song>, Int) -> Unit,
    showPlayButton: Boolean = true,
    currentMediaId: String? = null,
    isPlaying: Boolean = false,
    onPlayNext: (Song) -> Unit = {},
    onAddToQueue: (Song) -> Unit = {},
    onFavorite: ((Song) -> Unit)? = null,
    onDownload: ((Song) -> Unit)? = null,
    onDelete: ((Song) -> Unit)? = null,
    hasMore: Boolean = false,
    transparentBackground: Boolean = true,
    loadingMore: Boolean = false,
    onLoadMore: () -> Unit = {},
    listState: LazyListState = rememberLazyListState(),
    topPadding: Dp = 0.dp,
    modifier: Modifier = Modifier,
) {
    // A null currentMediaId reaches SongItemContent as an empty string, and songs is passed in two
    // argument positions.
    val row = SongItemContent(
        songs, currentMediaId.orEmpty(), onSongClick, songs, showPlayButton, isPlaying,
        onPlayNext, onAddToQueue, onFavorite, onDownload, onDelete,
    )
    // 最后 3 行进入视野且还有下一页时加载更多；distinctUntilChanged 让每次到底只触发一次。
    val canLoad by rememberUpdatedState(hasMore && !loadingMore)
    // The effect below is keyed only on listState, so changes to hasMore, loadingMore or
    // onLoadMore do not restart it. These updated-state holders let the running flow read their
    // latest values instead.
    val loadMore by rememberUpdatedState(onLoadMore)
    LaunchedEffect(listState) {
        snapshotFlow {
            // With nothing laid out yet, last is -1, so the check is true only when
            // totalItemsCount is 2 or less. For example, an empty list asks for more at once if
            // canLoad holds.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // canLoad is read inside the snapshot block, so a change to hasMore or loadingMore
            // re-runs the check without any scrolling. For example, with 20 items and last visible
            // index 17, the check is 17 >= 17, which is true; at index 16 it is false.
            // totalItemsCount includes the spinner item when it is shown.
            canLoad && last >= listState.layoutInfo.totalItemsCount - 3
        }.distinctUntilChanged().collect(LoadMoreCollector { loadMore() })
    }
    // The caller's modifier comes first and fillMaxSize is always added. A background is drawn
    // only when transparentBackground is false. Bottom padding is a fixed 16 dp, and top padding
    // comes from topPadding.
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize()
            .then(if (transparentBackground) Modifier else Modifier.background(MaterialTheme.colorScheme.background)),
        contentPadding = PaddingValues(top = topPadding, bottom = 16.dp),
    ) {
        // The key lambda handed to ItemKeyFunction joins bvid and position, for example "BV1#0"
        // and "BV1#5" for one song listed twice, so repeats give distinct strings.
        items(
            count = songs.size,
            key = ItemKeyFunction({ index, song -> "${song.bvid}#$index" }, songs),
            contentType = ContentTypeFunction(songs),
        ) { index -> row(this, index) }
        // The spinner item exists only while loadingMore is true. canLoad is false over that same
        // span, so the extra count does not set off another load.
        if (loadingMore) {
            item {
                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}

/**
 * Clicking the row and clicking the play button both call onPlay, and any play or pause toggle is
 * left to the caller. The menu always holds play-next and add-to-queue items; favorite, download
 * and remove appear only when their callbacks are non-null.
 */
@Composable
fun SongRow(
    song: Song,
    onPlay: () -> Unit,
    showPlayButton: Boolean = true,
    isCurrent: Boolean = false,
    isPlaying: Boolean = false,
    onPlayNext: (Song) -> Unit = {},
    onAddToQueue: (Song) -> Unit = {},
    onFavorite: ((Song) -> Unit)? = null,
    onDownload: ((Song) -> Unit)? = null,
    onRemove: ((Song) -> Unit)? = null,
    removeLabel: String = "删除",
) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            CoverArt(song.coverUrl)
            if (isCurrent) {
                // The overlay's 48 dp size and 10 dp corners equal CoverArt's defaults, so it
                // exactly covers the cover drawn above and darkens it with 35 percent black.
                Box(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.35f)), contentAlignment = Alignment.Center) {
                    PlayingEqualizer(Modifier.size(width = 18.dp, height = 14.dp), isPlaying = isPlaying)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the cover and buttons, so long
        // titles ellipsize instead of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            Text(
                song.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank artist and a duration of 0 or less are both dropped. Seconds are multiplied
            // by 1000 before formatClock, so 245 becomes 245000. When both are dropped, the joined
            // line is empty.
            val meta = listOfNotNull(song.artist.ifBlank { null }, song.durationSec.takeIf { it > 0 }?.let { (it * 1000).formatClock() })
            // A non-null progressHint replaces the whole artist and duration line.
            Text(
                song.progressHint ?: meta.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (showPlayButton) {
            IconButton(onClick = onPlay) {
                Icon(
                    if (isCurrent && isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = if (isCurrent && isPlaying) "暂停" else "播放",
                )
            }
        }
        Box {
            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Rounded.MoreVert, contentDescription = "更多") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // action returns a composable lambda that each call site invokes at once with ().
                // Choosing an item closes the menu first, then hands this row's song to block.
                fun action(label: String, block: (Song) -> Unit) = @Composable {
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; block(song) })
                }
                // These two items always appear; when the caller passes nothing, their no-op
                // defaults still close the menu.
                action("下一首播放", onPlayNext)()
                action("加入播放队列", onAddToQueue)()
                onFavorite?.let { action("收藏", it)() }
                onDownload?.let { action("下载", it)() }
                // The remove item's text comes from removeLabel, so callers choose the wording; it
                // defaults to 删除.
                onRemove?.let { action(removeLabel, it)() }
            }
        }
    }
}

/** 圆角方形封面；没有封面或还没加载出来时显示音符底图。 */
@Composable
fun CoverArt(url: String?, modifier: Modifier = Modifier, size: Dp = 48.dp) {
    Box(
        modifier = modifier.size(size).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // The note is composed before the image, so a loaded image paints over it inside the same
        // clipped box. A null url leaves only the note.
        Icon(Icons.Rounded.MusicNote, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        if (url != null) {
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** 三根跳动的音柱；暂停时静止在中间高度。 */
@Composable
fun PlayingEqualizer(modifier: Modifier = Modifier, isPlaying: Boolean = true) {
    // One infinite transition drives all three bars and keeps running even when isPlaying is
    // false; only its values go unused then.
    val transition = rememberInfiniteTransition(label = "equalizer")
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        // Each bar runs from 0.25 to 1 and back with Reverse, taking its own period per leg; for
        // example, the middle bar takes 380 ms up and 380 ms down. The unequal periods keep the
        // bars out of step.
        listOf(520, 380, 640).forEach { period ->
            val level by transition.animateFloat(
                initialValue = 0.25f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(period), RepeatMode.Reverse),
                label = "bar",
            )
            Box(
                Modifier.weight(1f).fillMaxHeight(if (isPlaying) level else 0.5f)
                    .clip(RoundedCornerShape(1.dp)).background(MaterialTheme.colorScheme.primary)
            )
        }
    }
}
