/*
 * Shows hot replies as scrolling danmaku. ReplyDanmaku spreads the replies over up to three lanes,
 * and each DanmakuLane cycles through its own queue, sliding one DanmakuChip at a time from the
 * right edge until it has left on the left. Tapping a chip stores it as the opened reply, which
 * shows a dialog with the full message and a like control wired to onLikeReply. Each lane's
 * animation runs in a LaunchedEffect that restarts itself through a generation counter, and it
 * waits until both the lane and chip widths have been measured.
 */
package dev.taltebex.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import dev.taltebex.data.ReplyRepository.HotReply
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlinx.coroutines.delay

@Composable
fun ReplyDanmaku(
    replies: List<HotReply>,
    modifier: Modifier = Modifier,
    onLikeReply: ((HotReply) -> Unit)? = null,
) {
    // Returns before any state is remembered, so an empty list composes nothing, not even the
    // dialog.
    if (replies.isEmpty()) return
    var openedReply by remember { mutableStateOf<HotReply?>(null) }
    // Spread the replies round-robin over three lanes.
    val replyLanes = remember(replies) {
        // Worked example: with seven replies the lanes get indices 0, 3, 6, then 1, 4, then 2, 5.
        // The lanes are recomputed only when the replies list changes.
        List(3) { lane -> replies.withIndex().filter { it.index % 3 == lane }.map { it.value } }
    }

    Column(
        modifier = modifier.fillMaxSize().clipToBounds(),
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Empty lanes are skipped when there are fewer than three replies, so the remaining lanes
        // share the column's weight. This also keeps DanmakuLane from taking a modulo by zero.
        replyLanes.forEach { queue ->
            if (queue.isNotEmpty()) {
                DanmakuLane(
                    queue = queue,
                    onReplyClick = { openedReply = it },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
            }
        }
    }

    openedReply?.let { selected ->
        // Refresh the opened reply from the current list so like state stays current.
        val reply = replies.firstOrNull { it.rpid == selected.rpid } ?: selected
        // Writing the fresh object back means the dialog and onLikeReply see the latest likeCount
        // and action after the list updates.
        openedReply = reply
        Dialog(onDismissRequest = { openedReply = null }) {
            Column(
                modifier = Modifier
                    .background(
                        MaterialTheme.colorScheme.surfaceContainerHigh,
                        RoundedCornerShape(24.dp),
                    )
                    .padding(horizontal = 24.dp, vertical = 20.dp)
                    .widthIn(max = 320.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = reply.uname,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    Row(
                        modifier = if (onLikeReply != null) {
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .clickable { onLikeReply(reply) }
                                .padding(horizontal = 6.dp, vertical = 4.dp)
                        } else {
                            Modifier
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.ThumbUp,
                            contentDescription = if (reply.action == 1) "取消点赞" else "点赞",
                            modifier = Modifier.size(14.dp),
                            tint = if (reply.action == 1) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = reply.likeCount.toString(),
                            style = MaterialTheme.typography.labelMedium,
                            color = if (reply.action == 1) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                val config = androidx.compose.ui.platform.LocalConfiguration.current
                // The message is capped at 55% of the screen height and scrolls beyond that. On an
                // 800dp-tall screen that cap is 440dp.
                Text(
                    text = reply.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier
                        .heightIn(max = (config.screenHeightDp * 0.55).dp)
                        .verticalScroll(rememberScrollState()),
                )
            }
        }
    }
}

@Composable
private fun DanmakuLane(
    queue: List<HotReply>,
    onReplyClick: (HotReply) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Measured pixel width of the lane. It stays zero until the first layout pass.
    var containerWidth by remember { mutableIntStateOf(0) }
    var chipWidth by remember { mutableIntStateOf(0) }
    // Position of the chip currently shown in queue. It advances once per pass.
    var index by remember { mutableIntStateOf(0) }
    // Incremented at the end of each pass. Because it is an effect key, this cancels the finished
    // effect and launches the next pass.
    var gen by remember { mutableIntStateOf(0) }
    // Limits the random start delay to the first pass only.
    var firstLaunch by remember { mutableStateOf(true) }
    // Vertical offset for the current pass, from -6 to 6 dp inclusive.
    var yJitterDp by remember { mutableIntStateOf(0) }
    // Goes from 0 to 1 across one pass and drives the horizontal offset.
    val progress = remember { Animatable(0f) }

    // Any change to a measured width also restarts the effect. The new pass begins from the right
    // edge because of the snapTo below.
    LaunchedEffect(containerWidth, chipWidth, gen) {
        // Until both widths are known, the offset formula has nothing to slide across, so the
        // effect does nothing.
        if (containerWidth == 0 || chipWidth == 0) return@LaunchedEffect
        if (firstLaunch) {
            firstLaunch = false
            // A random wait of 200 to 3799 ms keeps the lanes from starting in step.
            delay(Random.nextLong(200, 3800))
        }
        yJitterDp = Random.nextInt(-6, 7)
        progress.snapTo(0f)
        // A linear run of 7500 to 9299 ms, so the chip moves at a constant speed for that pass.
        progress.animateTo(1f, tween((7500 + Random.nextLong(0, 1800)).toInt(), easing = LinearEasing))
        // Leaves a gap of 700 to 3899 ms with the chip off screen before the next reply.
        delay(700 + Random.nextLong(0, 3200))
        // Wraps around the queue. With three items the order is 0, 1, 2, 0.
        index = (index + 1) % queue.size
        gen++
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().onSizeChanged { containerWidth = it.width },
        ) {
            Box(
                modifier = Modifier
                    .offset {
                        // Slide from the right edge until the chip has left on the left.
                        val x = containerWidth - progress.value * (containerWidth + chipWidth)
                        val y = yJitterDp.dp
                        IntOffset(x.roundToInt(), y.roundToPx())
                    }
                    .onSizeChanged { chipWidth = it.width },
            ) {
                // index is not reset when queue changes, so the modulo keeps the lookup in range
                // if the queue gets shorter.
                DanmakuChip(queue[index % queue.size], onReplyClick)
            }
        }
    }
}

@Composable
private fun DanmakuChip(
    reply: HotReply,
    onReplyClick: (HotReply) -> Unit,
) {
    val config = androidx.compose.ui.platform.LocalConfiguration.current
    // Combined with indication = null below, a tap opens the reply without any ripple on the chip.
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clickable(indication = null, interactionSource = source) { onReplyClick(reply) }
            .widthIn(max = (config.screenWidthDp - 24).dp)
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // One header line with the author and like count, ellipsized to fit.
        Text(
            text = "${reply.uname} · ${reply.likeCount} 赞",
            style = MaterialTheme.typography.labelSmall,
            color = Color(0xFFE8E8E8),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The chip shows at most two lines. The full text is shown in the dialog.
        Text(
            text = reply.message,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
            color = Color.White,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
