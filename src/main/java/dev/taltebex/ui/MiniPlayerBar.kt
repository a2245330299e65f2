/*
 * Renders a compact pill-shaped mini player row from a PlayerState snapshot. The row holds a
 * circular artwork that spins while playing, a single-line scrolling title, a play/pause button
 * ringed by a progress arc, and a queue button. Tapping the artwork or the title calls onClick,
 * and the two buttons call onPlayPause and onQueue. Playback position is read by polling
 * positionProvider, which defaults to 0, so the progress ring stays empty unless the caller
 * supplies a real position.
 */
package dev.taltebex.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import dev.taltebex.player.PlayerState
import kotlinx.coroutines.delay

/**
 * mini 播放条：点击封面或标题跳转到 [onClick]（完整播放页）。
 *
 * 内层为一个紧凑的 pill：左侧圆形封面，中间标题，右侧播放/暂停与播放列表按钮。
 */
@Composable
fun MiniPlayerBar(
    state: PlayerState,
    onPlayPause: () -> Unit,
    onQueue: () -> Unit,
    onClick: () -> Unit,
    shape: Shape = RoundedCornerShape(50),
    outerPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    positionProvider: () -> Long = { 0L },
) {
    // The outer padding comes before clip, so that margin stays outside the pill. The background
    // comes after clip, so it is painted with the rounded shape, and the 5dp padding insets the
    // contents inside it.
    Row(
        modifier = Modifier
            .padding(outerPadding)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 播放时让封面图缓慢旋转；仅在 isPlaying 且已有 artwork 时启用。
        val spinning = state.isPlaying && state.artworkUri != null
        // The Animatable is remembered, so its angle survives recomposition and pauses. Its value
        // only grows, by 360 per full turn, and is never reset.
        val rotation = remember { Animatable(0f) }
        // The effect restarts whenever spinning flips. When spinning becomes false, the running
        // coroutine is cancelled mid-animation, which freezes the current angle.
        LaunchedEffect(spinning) {
            if (spinning) {
                // Each pass animates from the current value to value + 360 over 6000 ms with
                // linear easing, so one turn takes 6 s. After a pause at 100°, for example, the
                // next target is 460°, so spinning resumes without a jump.
                while (true) {
                    rotation.animateTo(
                        targetValue = rotation.value + 360f,
                        animationSpec = tween(
                            durationMillis = 6000,
                            easing = LinearEasing,
                        ),
                    )
                }
            }
            // 暂停时不重置 rotation 值：保留当前角度继续展示。
        }
        // 左：圆形封面，整体可点击展开完整播放页
        val artInteraction = remember { MutableInteractionSource() }
        // Both clicks use indication = null, so taps show no ripple. Because graphicsLayer comes
        // before clip, the whole circle rotates, but only the artwork shows it, since the round
        // background looks the same at every angle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .graphicsLayer { rotationZ = rotation.value }
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary)
                .clickable(interactionSource = artInteraction, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (state.artworkUri != null) {
                // 内部留 3dp 边距：图片比底色小一圈，使圆形背景作为装饰环
                // 透出在封面四周，避免图片充满整圆显得突兀。
                AsyncImage(
                    model = state.artworkUri,
                    contentDescription = "展开播放页",
                    modifier = Modifier.size(34.dp).clip(CircleShape),
                )
            } else {
                // 无封面时回落为主色调的播放图标，避免出现空白圆
                Icon(
                    Icons.Rounded.PlayArrow,
                    contentDescription = "展开播放页",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // 中：标题，长文本使用 basicMarquee 滚动展示
        val title = state.title.orEmpty()
        val titleInteraction = remember { MutableInteractionSource() }
        // A null title renders as empty text. weight(1f) gives the title all the width the
        // fixed-size siblings leave over, and the marquee with Int.MAX_VALUE iterations keeps
        // scrolling text that overflows that width.
        Text(
            text = title,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .basicMarquee(iterations = Int.MAX_VALUE)
                .clickable(interactionSource = titleInteraction, indication = null, onClick = onClick),
        )
        Spacer(Modifier.width(8.dp))
        // 右：播放按钮，外圈用 Canvas 画百分比进度环。
        val duration = state.durationMs
        // Holds the most recently sampled position and is not keyed to the track. After a track
        // change it keeps the old value until the restarted effect below reads a new one.
        var ringPosition by remember { mutableLongStateOf(0L) }
        // The effect restarts on a change of track, play state or duration. It always samples once
        // immediately. When paused it stops after that single read, so the ring shows a fixed
        // snapshot. While playing it samples again every 500 ms until its keys change.
        LaunchedEffect(state.currentMediaId, state.isPlaying, duration) {
            while (true) {
                ringPosition = positionProvider()
                if (!state.isPlaying) break
                delay(500)
            }
        }
        // For example, position 30000 with duration 120000 gives 0.25. A duration of 0 or less
        // gives 0, and a position past the duration clamps to 1.
        val fraction = if (duration > 0L) (ringPosition.toFloat() / duration).coerceIn(0f, 1f) else 0f
        val ringBg = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f)
        val ringFg = MaterialTheme.colorScheme.primary
        Box(contentAlignment = Alignment.Center) {
            IconButton(
                onClick = onPlayPause,
                modifier = Modifier.size(40.dp),
            ) {
                // While buffering, a small spinner replaces the icon, but the button still calls
                // onPlayPause.
                if (state.isBuffering) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (state.isPlaying) "暂停" else "播放",
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            // The Canvas is drawn after the button in the same centred Box, so the 22dp ring sits
            // on top of the 40dp button around the 18dp icon.
            Canvas(modifier = Modifier.size(22.dp)) {
                val strokePx = 1.5.dp.toPx()
                val inset = strokePx / 2f
                // The arc is inset by half the stroke so the stroke stays inside the canvas. At
                // density 2, for example, 22dp is 44 px and the stroke is 3 px, giving an inset of
                // 1.5 and a diameter of 41, so the stroke edges span 0 to 44.
                val arcDiameter = size.minDimension - strokePx
                drawArc(
                    color = ringBg,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(arcDiameter, arcDiameter),
                    style = Stroke(width = strokePx),
                )
                if (fraction > 0f) {
                    // Starts at -90°, which is 12 o'clock, and sweeps clockwise. A fraction of
                    // 0.25, for example, sweeps 90° and ends at 3 o'clock.
                    drawArc(
                        color = ringFg,
                        startAngle = -90f,
                        sweepAngle = 360f * fraction,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = Size(arcDiameter, arcDiameter),
                        style = Stroke(width = strokePx, cap = StrokeCap.Round),
                    )
                }
            }
        }
        Spacer(Modifier.width(2.dp))
        // The queue button has the same 40dp touch size as the play button, and the spacers on
        // either side keep it slightly away from the ring and the pill edge.
        IconButton(onClick = onQueue, modifier = Modifier.size(40.dp)) {
            Icon(
                Icons.AutoMirrored.Rounded.QueueMusic,
                contentDescription = "播放列表",
                modifier = Modifier.size(18.dp),
            )
        }
        Spacer(Modifier.width(4.dp))
    }
}
