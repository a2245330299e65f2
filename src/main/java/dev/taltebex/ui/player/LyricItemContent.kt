/*
 * Renders one row of a lazy lyrics list. The row shows a main line and an optional secondary line,
 * and fades in a timestamp and a play icon when the row is the selected one. Every instance reads
 * and writes the same shared state holders: playing index, mode, selected line, and two pending
 * jobs. Tapping a row cancels both jobs, switches the mode back to FOLLOW and seeks through
 * onSeek. The row's look follows from how the current mode and playing index compare with its own
 * index.
 */
package dev.taltebex.ui.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.taltebex.data.lyric.LyricLine
import kotlinx.coroutines.Job

// 歌词列表中的单行：正文、可选副文，选中时再显示时间戳和"从此句播放"按钮。
internal class LyricItemContent(
    private val lines: List<LyricLine>,
    private val listState: LazyListState,
    private val brightColor: Color,
    private val playingIndexState: MutableIntState,
    private val modeState: MutableState<LyricMode>,
    private val selectedLineState: MutableIntState,
    private val onSeek: (Long) -> Unit,
    private val dragEndJobState: MutableState<Job?>,
    private val restoreJobState: MutableState<Job?>,
    private val activeColor: Color,
    private val inactiveColor: Color,
    private val subActiveColor: Color,
    private val subInactiveColor: Color
) {
    /**
     * Called once per list position with that position's index. The row's text and its seek time
     * both come from lines, so the index must be valid there.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
            val item = lines[index]
            // Only the row whose index equals the shared playing index counts as playing. Its text
            // then takes the active colours, whatever the mode.
            val isPlaying = index == playingIndexState.intValue
            // The enlarged bold style applies only while following playback, and only to the
            // playing row. In DRAGGING or SELECTED mode, every row uses the smaller size.
            val isFollow = modeState.value == LyricMode.FOLLOW && isPlaying
            // 拖动或选中时，当前显示行用高亮色
            val isBright = index == displayIndexFor(
                modeState.value,
                selectedLineState.intValue,
                playingIndexState.intValue
            ) && (modeState.value == LyricMode.DRAGGING || modeState.value == LyricMode.SELECTED)
            // The value eases over 220 ms toward 1 for the selected row in SELECTED mode and
            // toward 0 otherwise. It scales the divider lines, the timestamp and the icon
            // together, so all three fade as one.
            val rowAlpha by animateFloatAsState(
                targetValue = if (modeState.value == LyricMode.SELECTED && index == selectedLineState.intValue) 1f else 0f,
                animationSpec = tween(220),
                label = "lyricRowBg"
            )
            // drawBehind comes before both padding calls. Its size is therefore the full row, and
            // the dividers sit on the row's outer top and bottom edges rather than inside the
            // padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { lyricRowLayerBlock(this, isPlaying, isBright, listState, index) }
                    .drawBehind {
                        // Top divider, inset 24 px from each side. Its alpha is 0.16 × rowAlpha,
                        // so a row halfway through its fade (rowAlpha 0.5) draws it at 0.08, and
                        // an unselected row draws it fully transparent.
                        drawLine(
                            color = brightColor.copy(alpha = 0.16f * rowAlpha),
                            start = androidx.compose.ui.geometry.Offset(24f, 0f),
                            end = androidx.compose.ui.geometry.Offset(size.width - 24f, 0f),
                            strokeWidth = 1f
                        )
                        // Bottom divider, drawn at y = size.height with the same inset and alpha
                        // as the top one.
                        drawLine(
                            color = brightColor.copy(alpha = 0.16f * rowAlpha),
                            start = androidx.compose.ui.geometry.Offset(24f, size.height),
                            end = androidx.compose.ui.geometry.Offset(size.width - 24f, size.height),
                            strokeWidth = 1f
                        )
                    }
                    .padding(vertical = 8.dp)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                // The 56 dp horizontal padding keeps the centred text clear of the timestamp at
                // the start edge and the 28 dp icon at the end edge. The two jobs are cancelled
                // before the mode changes, so neither can later overwrite the FOLLOW mode set
                // here.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 56.dp, vertical = 0.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                dragEndJobState.value?.cancel()
                                restoreJobState.value?.cancel()
                                selectedLineState.intValue = index
                                modeState.value = LyricMode.FOLLOW
                                onSeek(lines[index].timeMs)
                            }
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Colour priority is playing, then bright, then inactive. A playing row keeps
                    // activeColor even when it is also the bright row.
                    Text(
                        text = item.text,
                        color = if (isPlaying) activeColor else if (isBright) brightColor else inactiveColor,
                        fontSize = if (isFollow) 20.sp else 15.sp,
                        fontWeight = if (isFollow) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        lineHeight = if (isFollow) 28.sp else 21.sp
                    )
                    // Drawn only when the line has a secondary text. The bright colour is softened
                    // to 0.85 alpha so this line stays below the main text.
                    item.translation?.let { sub ->
                        Text(
                            text = sub,
                            color = if (isPlaying) subActiveColor else if (isBright) brightColor.copy(alpha = 0.85f) else subInactiveColor,
                            fontSize = if (isFollow) 15.sp else 12.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = if (isFollow) 21.sp else 16.sp
                        )
                    }
                }
                // The timestamp and icon are composed only while the fade value is above zero.
                // They stay through the whole fade-out and leave once it reaches 0.
                if (rowAlpha > 0f) {
                    // Pinned to the row's start edge, at alpha 0.75 × rowAlpha.
                    Text(
                        text = lyricClock(item.timeMs),
                        modifier = Modifier.align(Alignment.CenterStart),
                        color = brightColor.copy(alpha = 0.75f * rowAlpha),
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Does the same as tapping the text: cancel both jobs, select this index,
                    // return to FOLLOW and seek to the line's time. Its tint fades with rowAlpha
                    // at up to 0.9.
                    Icon(
                        imageVector = Icons.Rounded.PlayArrow,
                        contentDescription = "从此句播放",
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(28.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {
                                    dragEndJobState.value?.cancel()
                                    restoreJobState.value?.cancel()
                                    selectedLineState.intValue = index
                                    modeState.value = LyricMode.FOLLOW
                                    onSeek(lines[index].timeMs)
                                }
                            ),
                        tint = brightColor.copy(alpha = 0.9f * rowAlpha)
                    )
                }
            }
    }
}
