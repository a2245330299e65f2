/*
 * Renders the player's lyrics, showing a placeholder or a scrolling list depending on the lyric
 * state. In the list, the playing line is found from the playback position and kept centred while
 * in FOLLOW mode. A drag switches to DRAGGING. The row nearest the viewport centre becomes the
 * selection and gets an overlay with its time and a play button. On release the mode becomes
 * SELECTED and the list settles onto that row. Five seconds later a timer scrolls back to the
 * playing line and returns to FOLLOW. The composables share mode, playingIndex, selectedLine and
 * two cancellable jobs, and every drag, tap or lyric change first cancels both jobs.
 */
package dev.taltebex.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import dev.taltebex.data.lyric.LyricLine
import dev.taltebex.ui.LyricUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

/** mm:ss 风格的行内时间戳。 */
internal fun lyricClock(ms: Long): String {
    // Integer division drops leftover milliseconds, and minutes do not wrap at 60. For example,
    // 125_999 ms gives "02:05" and 3_725_000 ms gives "62:05".
    val total = ms / 1000
    return "%02d:%02d".format(total / 60, total % 60)
}

/**
 * Picks a colour set by onArtwork: white with alpha over artwork, otherwise theme colours. Only
 * the Ready state builds the interactive list; None and Loading show centred text.
 */
@Composable
fun LyricView(
    lyric: LyricUiState,
    positionMs: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
    /** true 时强制浅色（置于封面之上）。 */
    onArtwork: Boolean = false,
) {
    val cs = MaterialTheme.colorScheme
    val activeColor = cs.primary
    val inactiveColor = if (onArtwork) Color.White.copy(alpha = 0.55f)
        else cs.onSurfaceVariant.copy(alpha = 0.75f)
    // 次要行颜色，比主行更暗。
    val subActive = if (onArtwork) cs.primary.copy(alpha = 0.75f) else cs.primary.copy(alpha = 0.65f)
    val subInactive = if (onArtwork) Color.White.copy(alpha = 0.4f) else cs.onSurfaceVariant.copy(alpha = 0.55f)
    val placeholderColor = if (onArtwork) Color.White.copy(alpha = 0.7f) else cs.onSurfaceVariant
    val selectColor = if (onArtwork) Color.White else cs.onSurface

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (lyric) {
            LyricUiState.None -> Text(
                "暂无歌词",
                style = MaterialTheme.typography.bodyLarge,
                color = placeholderColor,
            )
            LyricUiState.Loading -> Text(
                "歌词加载中…",
                style = MaterialTheme.typography.bodyMedium,
                color = placeholderColor,
            )
            is LyricUiState.Ready -> LyricLines(
                lines = lyric.lines,
                positionMs = positionMs,
                onSeek = onSeek,
                activeColor = activeColor,
                inactiveColor = inactiveColor,
                subActive = subActive,
                subInactive = subInactive,
                selectColor = selectColor,
            )
        }
    }
}

@Composable
private fun LyricLines(
    lines: List<LyricLine>,
    positionMs: Long,
    onSeek: (Long) -> Unit,
    activeColor: Color,
    inactiveColor: Color,
    subActive: Color,
    subInactive: Color,
    selectColor: Color,
) {
    val listState = rememberLazyListState()
    val interaction = listState.interactionSource
    val scope = rememberCoroutineScope()

    // The holders themselves go to the row and collector classes; this function reads them
    // through the delegates. selectedLine uses -1 for "no selection". Only DRAGGING and SELECTED
    // read it when choosing the highlighted row.
    val modeState = remember { mutableStateOf(LyricMode.FOLLOW) }
    var mode by modeState
    val playingIndexState = remember { mutableIntStateOf(0) }
    var playingIndex by playingIndexState
    val selectedLineState = remember { mutableIntStateOf(-1) }
    var selectedLine by selectedLineState
    // endJob runs the post-drag settle and restoreJob the five-second return. Each is cancelled
    // before it is replaced, so at most one of each is live.
    val endJobState = remember { mutableStateOf<Job?>(null) }
    var endJob by endJobState
    val restoreJobState = remember { mutableStateOf<Job?>(null) }
    var restoreJob by restoreJobState

    // 正在播放行：最后一条 timeMs ≤ positionMs 的行。
    LaunchedEffect(lines, positionMs) {
        // The scan assumes lines are sorted by timeMs and stops at the first later line. For times
        // 0, 5000 and 9000 with position 6000, idx ends at 1. An empty list or a position before
        // the first line leaves 0.
        var idx = 0
        for (i in lines.indices) {
            if (lines[i].timeMs <= positionMs) idx = i else break
        }
        playingIndex = idx
    }

    // 换歌词：清空一切行内状态、作废定时。
    LaunchedEffect(lines) {
        // This also runs on first composition. Cancelling here keeps a timer from an old lyric
        // from scrolling the new list.
        endJob?.cancel()
        restoreJob?.cancel()
        endJob = null
        restoreJob = null
        mode = LyricMode.FOLLOW
        selectedLine = -1
    }

    // The spring is used when the chosen row is the playing row; the other rows settle with the
    // 320 ms tween.
    val settleSpring = spring<Float>(dampingRatio = 0.75f, stiffness = 380f)
    val settleTween = tween<Float>(320)
    val restoreTween = tween<Float>(550)

    val density = LocalDensity.current
    // This is a guessed row height, used only by reveal to estimate the distance to off-screen
    // rows. At density 2.0 it is 112 px.
    val estRowPx = with(density) { 56.dp.roundToPx() }

    // 监听列表的拖动手势
    LaunchedEffect(interaction, lines) {
        // A drag start takes over from any pending settle or restore. The first selection is read
        // from the current layout rather than waiting for a scroll. New lines restart the
        // collector, so a release settles against the lines on screen.
        interaction.interactions.collect(
            InteractionCollector(
                listState, endJobState, restoreJobState, modeState, selectedLineState, lines, scope,
                settleSpring, settleTween, playingIndexState, estRowPx, restoreTween,
            )
        )
    }

    // DRAGGING 期间持续算"靠近视口中心的那条"为选中行（每次布局变动重新取值）
    LaunchedEffect(mode) {
        // When mode leaves DRAGGING, this effect restarts and returns at once, which cancels the
        // collector below.
        if (mode != LyricMode.DRAGGING) return@LaunchedEffect
        snapshotFlow { listState.layoutInfo }.collect(LayoutInfoCollector(selectedLineState))
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // FOLLOW 下把正在播放行居中
        LaunchedEffect(playingIndex, lines, maxHeight, mode) {
            followPlayingLine(modeState, playingIndexState, listState, estRowPx)
        }
        // Half-height padding above and below lets even the first and last rows reach the vertical
        // centre.
        val verticalPad = maxHeight / 2

        // The marker shows only while dragging: it fades in over 120 ms and out over 200 ms.
        AnimatedVisibility(
            visible = mode == LyricMode.DRAGGING,
            enter = fadeIn(tween(120)),
            exit = fadeOut(tween(200)),
            modifier = Modifier.align(Alignment.Center),
        ) {
            // If the selection is out of range, the time text is empty and the play icon does
            // nothing.
            val idx = selectedLine.takeIf { it in lines.indices }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    idx?.let { lyricClock(lines[it].timeMs) }.orEmpty(),
                    modifier = Modifier.width(52.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = selectColor.copy(alpha = 0.8f),
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(selectColor.copy(alpha = 0.18f)),
                )
                Icon(
                    Icons.Rounded.PlayArrow,
                    contentDescription = "播放此句",
                    modifier = Modifier
                        .size(26.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // The icon seeks to the selected line and returns to FOLLOW through
                            // the same path as a row tap.
                            idx?.let { onRowTap(onSeek, lines, modeState, endJobState, restoreJobState, selectedLineState, it) }
                        },
                    tint = selectColor.copy(alpha = 0.9f),
                )
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = verticalPad),
        ) {
            // Each row is drawn by LyricItemContent, which reads and writes the same holders.
            val row = LyricItemContent(
                lines, listState, selectColor, playingIndexState, modeState, selectedLineState, onSeek,
                endJobState, restoreJobState, activeColor, inactiveColor, subActive, subInactive,
            )
            items(lines.size) { row(this, it) }
        }
    }
}

/** 拖动/选中时显示选中行，否则显示正在播放行。 */
internal fun displayIndexFor(mode: LyricMode, selectedLine: Int, playingIndex: Int): Int = when (mode) {
    // Examples: SELECTED with selected 7 and playing 3 shows 7. FOLLOW shows 3. DRAGGING with -1
    // shows 3.
    LyricMode.FOLLOW, LyricMode.RESTORING -> playingIndex
    else -> if (selectedLine >= 0) selectedLine else playingIndex
}

/** 覆盖视口中心的 item；中心无 item 覆盖时取中心最近的 item。 */
internal fun centerLine(info: LazyListLayoutInfo): Int? {
    // An item covers the centre when offset ≤ center < offset + size. If the centre falls in a
    // gap or in padding, the item whose middle is closest wins. The result is null only when
    // nothing is visible.
    val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
    return info.visibleItemsInfo
        .firstOrNull { center >= it.offset && center < it.offset + it.size }?.index
        ?: info.visibleItemsInfo.minByOrNull { val c = it.offset + it.size / 2; abs(c - center) }?.index
}

/** 该行中心相对视觉中心的像素差；行不在 layoutInfo.visibleItemsInfo 内返回 null。 */
private fun centerDelta(s: LazyListState, i: Int): Float? {
    // A positive value means the row sits below the centre, so animateScrollBy(delta) moves it
    // up onto the centre.
    val info = s.layoutInfo
    val li = info.visibleItemsInfo.firstOrNull { it.index == i } ?: return null
    val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
    return (li.offset + li.size / 2.0f) - center
}

/** 目标行不在可见区时，按估计行高 1 次 animateScrollBy 把它带入视口。 */
private suspend fun reveal(s: LazyListState, estRowPx: Int, i: Int) {
    // The offset is measured from the first visible row, and half the viewport is removed so
    // the target lands near the middle. For example, with first visible 10, target 30, 112 px
    // rows and a 1000 px viewport: gap = 20*112 - 500 = 1740.
    if (s.layoutInfo.visibleItemsInfo.any { it.index == i }) return
    val info = s.layoutInfo
    val half = (info.viewportEndOffset - info.viewportStartOffset) / 2
    val gap = if (i < s.firstVisibleItemIndex) -((s.firstVisibleItemIndex - i) * estRowPx + half)
    else (i - s.firstVisibleItemIndex) * estRowPx - half
    s.animateScrollBy(gap.toFloat(), tween(320))
}

/**
 * 把 i 行的中心吸到视觉中心。
 * - spec=null：scrollToItem + animateScrollToItem。
 * - spec 非空：渐进收敛，不传送。
 *
 * 渐进分支：
 *   1. reveal 1 次 animateScrollBy 短程把目标带入视口；
 *   2. 等一帧，让目标尺寸/位置稳定；
 *   3. 读 delta 单趟 animateScrollBy 滑到中心。
 * 防御：目标高 ≠ 估值时可能来回震荡，加 8 次 残差>0.5px 终止上限。
 *
 * 传入的 spec 只控制速度/惯量，空间轨迹靠收敛循环保证。
 */
internal suspend fun centerOn(s: LazyListState, estRowPx: Int, i: Int, spec: AnimationSpec<Float>? = null) {
    // This gives the measured height only while the row is laid out, and null otherwise.
    suspend fun itemSize(s: LazyListState, i: Int): Int? =
        s.layoutInfo.visibleItemsInfo.firstOrNull { it.index == i }?.size

    if (spec != null) {
        reveal(s, estRowPx, i)
        withFrameNanos { }                         // 远端目标等下一帧存进 layoutInfo，循环才读得到

        // If reveal's estimate fell short and the row is still not visible, centring is
        // abandoned.
        var delta = centerDelta(s, i) ?: return
        s.animateScrollBy(delta, spec)             // 速度/惯量由 spec 决定
        // Each pass rereads the distance. The loop stops once the residue is within 0.5 px,
        // after 8 passes, or when the row leaves the visible items.
        repeat(8) {
            delta = centerDelta(s, i) ?: return
            if (abs(delta) <= 0.5f) return         // 残差 0.5px 内结束
            s.animateScrollBy(delta, tween(90))   // 收敛补偿短扫
        }
        return
    }

    // This is the spec-less path, used by FOLLOW: jump first if needed, then animate.
    var size = itemSize(s, i)
    if (size == null) {
        // After the jump, it waits up to 400 ms for a layout that contains the row. On timeout
        // it returns without aligning.
        s.scrollToItem(i)                          // 先直跳到目标行
        size = withTimeoutOrNull(400) {
            snapshotFlow { s.layoutInfo }
                .first(IsRowVisible(i))
                .visibleItemsInfo.first { it.index == i }.size
        } ?: return
    }

    // A scrollOffset of half the row height shifts the row up by half its size, so its middle
    // lands where its top would be aligned. For an 80 px row that is 40.
    s.animateScrollToItem(i, scrollOffset = size / 2)

    val finalSize = itemSize(s, i) ?: return
    // If the measured height changed during the animation, it aligns again using the new half
    // height.
    if (finalSize != size) {
        s.animateScrollToItem(i, scrollOffset = finalSize / 2)
    }
}

// Runs only while DRAGGING. An invalid selection drops straight back to FOLLOW. Setting
// SELECTED at once hides the overlay and ends the live centre tracking.
internal suspend fun settleFromDrag(
    lines: List<LyricLine>,
    scope: CoroutineScope,
    modeState: MutableState<LyricMode>,
    selectedLineState: MutableIntState,
    endJobState: MutableState<Job?>,
    settleSpring: SpringSpec<Float>,
    settleTween: TweenSpec<Float>,
    listState: LazyListState,
    playingIndexState: MutableIntState,
    estRowPx: Int,
    restoreJobState: MutableState<Job?>,
    restoreTween: TweenSpec<Float>,
) {
    var mode by modeState
    val selectedLine by selectedLineState
    var endJob by endJobState
    val playingIndex by playingIndexState
    var restoreJob by restoreJobState
    // If nothing cancels it within five seconds, the mode becomes RESTORING and the list glides
    // back to the current playingIndex. Then the mode is set to FOLLOW, which restarts the follow
    // effect. restoreJob is cleared before this so a later cancel does not touch a finished timer.
    fun startRestoreTimer() {
        restoreJob?.cancel()
        restoreJob = scope.launch {
            delay(5_000)
            restoreJob = null
            mode = LyricMode.RESTORING
            centerOn(listState, estRowPx, playingIndex, restoreTween)
            mode = LyricMode.FOLLOW
        }
    }

    // 等一帧再判定，惯性滚动可能在下一帧才开始
    withFrameNanos { }
    if (mode != LyricMode.DRAGGING) return
    val target = selectedLine
    if (target < 0 || target >= lines.size) {
        mode = LyricMode.FOLLOW
        return
    }
    mode = LyricMode.SELECTED
    endJob?.cancel()
    endJob = scope.launch {
        // 等惯性滚动彻底停稳
        snapshotFlow { listState.isScrollInProgress }.first(InvertBoolean())
        withFrameNanos { }  // 让 layoutInfo 反映停稳后的位置，再按当前选中 centerOn
        // The index is reread after the wait and falls back to the value captured at release
        // if it left the line range.
        val idx = selectedLine.takeIf { it in lines.indices } ?: target
        // 选中正在播的行用 spring，其它行用 tween；两者都走渐进归中。
        val spec = if (idx == playingIndex) settleSpring else settleTween
        centerOn(listState, estRowPx, idx, spec)
        // The restore countdown starts only after the settle scroll finishes.
        startRestoreTimer()
    }
}

// A tap always seeks. Outside FOLLOW it also discards the selection and both timers, so the
// follow effect recentres on the new playing line.
internal fun onRowTap(
    onSeek: (Long) -> Unit,
    lines: List<LyricLine>,
    modeState: MutableState<LyricMode>,
    endJobState: MutableState<Job?>,
    restoreJobState: MutableState<Job?>,
    selectedLineState: MutableIntState,
    i: Int,
) {
    var mode by modeState
    var endJob by endJobState
    var restoreJob by restoreJobState
    var selectedLine by selectedLineState
    onSeek(lines[i].timeMs)
    if (mode != LyricMode.FOLLOW) {
        endJob?.cancel(); restoreJob?.cancel()
        endJob = null; restoreJob = null
        selectedLine = -1
        mode = LyricMode.FOLLOW
    }
}

// The state holders as LyricLines keeps them, read and written by the row and collector classes.
internal fun readMode(mode: MutableState<LyricMode>) = mode.value
internal fun writeMode(mode: MutableState<LyricMode>, value: LyricMode) { mode.value = value }
internal fun readPlayingIndex(playingIndex: MutableIntState) = playingIndex.intValue
internal fun readSelectedLine(selectedLine: MutableIntState) = selectedLine.intValue
internal fun writeSelectedLine(selectedLine: MutableIntState, value: Int) { selectedLine.intValue = value }
internal fun readDragEndJob(dragEndJob: MutableState<Job?>) = dragEndJob.value
internal fun readRestoreJob(restoreJob: MutableState<Job?>) = restoreJob.value
internal fun rowBackgroundAlpha(rowBgAlpha: State<Float>) = rowBgAlpha.value
internal fun lyricRowLayerBlock(scope: GraphicsLayerScope, playingHere: Boolean, positioned: Boolean, listState: LazyListState, index: Int) =
    RowGraphicsLayerBlock(playingHere, positioned, listState, index)(scope)
