/*
 * The queue drawer the mini player opens: the player's queue with the current song marked. A tap
 * plays that entry, each row moves up or down or is removed, and the header holds the play mode,
 * 猜你喜欢, download, favourite (only when offered) and clear actions. State comes in and every
 * action goes out through the callbacks. The remove icon comes from
 * QueueScreenSlots.
 */
package dev.taltebex.ui.queue

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import dev.taltebex.player.PlayerState
import dev.taltebex.player.QueueEntry
import dev.taltebex.ui.common.PlayingEqualizer

/**
 * Indexes are queue positions, as the view model's playAt, removeFromQueue and moveInQueue take
 * them. onFavoriteQueue is null until a folder picker can be offered, and then its button is
 * hidden.
 */
@Composable
fun QueueScreen(
    player: PlayerState,
    onPlayAt: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onClear: () -> Unit,
    onCyclePlayMode: () -> Unit,
    onPlayRelated: () -> Unit,
    onDownload: (List<QueueEntry>) -> Unit,
    onFavoriteQueue: ((List<QueueEntry>) -> Unit)? = null,
) {
    val queue = player.queue
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("播放队列 (${queue.size})", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // 与 cyclePlayMode 同序:列表循环 → 单曲循环 → 随机
            val (modeIcon, modeLabel) = when {
                player.shuffleEnabled -> Icons.Rounded.Shuffle to "随机播放"
                player.repeatMode == Player.REPEAT_MODE_ONE -> Icons.Rounded.RepeatOne to "单曲循环"
                player.repeatMode == Player.REPEAT_MODE_ALL -> Icons.Rounded.Repeat to "列表循环"
                else -> Icons.Rounded.Repeat to "顺序播放"
            }
            IconButton(onClick = onCyclePlayMode) { Icon(modeIcon, contentDescription = modeLabel) }
            IconButton(onClick = onPlayRelated) { Icon(Icons.Rounded.AutoAwesome, contentDescription = "猜你喜欢") }
            IconButton(onClick = { onDownload(queue) }) { Icon(Icons.Rounded.Download, contentDescription = "下载队列") }
            onFavoriteQueue?.let { favorite ->
                IconButton(onClick = { favorite(queue) }) { Icon(Icons.Rounded.FavoriteBorder, contentDescription = "收藏队列") }
            }
            IconButton(onClick = onClear) { Icon(Icons.Rounded.DeleteSweep, contentDescription = "清空队列") }
        }
        // No item keys: the queue may hold the same song twice (addCurrentToQueue).
        LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
            itemsIndexed(queue) { index, entry ->
                val isCurrent = index == player.currentIndex
                Row(
                    Modifier.fillMaxWidth().clickable { onPlayAt(index) }.padding(start = 20.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (isCurrent) {
                        PlayingEqualizer(Modifier.size(width = 14.dp, height = 12.dp), isPlaying = player.isPlaying)
                        Spacer(Modifier.width(10.dp))
                    }
                    Column(Modifier.weight(1f)) {
                        Text(
                            entry.title,
                            style = MaterialTheme.typography.bodyLarge,
                            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(entry.artist, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                    IconButton(onClick = { onMove(index, index - 1) }, enabled = index > 0) {
                        Icon(Icons.Rounded.KeyboardArrowUp, contentDescription = "上移")
                    }
                    IconButton(onClick = { onMove(index, index + 1) }, enabled = index < queue.lastIndex) {
                        Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "下移")
                    }
                    IconButton(onClick = { onRemove(index) }, content = QueueScreenSlots.removeIcon)
                }
            }
        }
    }
}
