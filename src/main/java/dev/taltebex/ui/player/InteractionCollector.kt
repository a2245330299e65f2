/*
 * Turns drag interactions from the lyric list into mode changes. A drag start cancels the pending
 * end-of-drag and restore jobs, enters DRAGGING and records the row at the center as selectedLine.
 * A drag stop or cancel hands all the shared state to settleFromDrag. The mode state is shared
 * with the other collectors, so a release only settles after a Start has set DRAGGING.
 */
package dev.taltebex.ui.player

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.taltebex.data.lyric.LyricLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

/** 拖拽交互 Start/Stop/Cancel → 模式切换；松手时交给 settleFromDrag。
 *  Start 取消待执行的 job 并选中中心行；Stop/Cancel 仅在 DRAGGING 模式下处理 */
internal class InteractionCollector(
    private val listState: LazyListState,
    private val dragEndJob: MutableState<Job?>,
    private val restoreJob: MutableState<Job?>,
    private val mode: MutableState<LyricMode>,
    private val selectedLine: MutableIntState,
    private val lines: List<LyricLine>,
    private val scope: CoroutineScope,
    private val settleSpec: SpringSpec<Float>,
    private val settleTween: TweenSpec<Float>,
    private val playingIndex: MutableIntState,
    private val estRowPx: Int,
    private val restoreTween: TweenSpec<Float>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        when (interaction) {
            is DragInteraction.Start -> {
                // Both jobs are cancelled first so a coroutine started by an earlier release
                // cannot move the list while the new drag is under way; a null job is skipped.
                readDragEndJob(dragEndJob)?.cancel()
                readRestoreJob(restoreJob)?.cancel()
                writeMode(mode, LyricMode.DRAGGING)
                centerLine(listState.layoutInfo)?.let { writeSelectedLine(selectedLine, it) }
            }
            is DragInteraction.Stop, is DragInteraction.Cancel -> {
                // If the mode has left DRAGGING since the Start, the release is ignored and
                // nothing is settled.
                if (readMode(mode) != LyricMode.DRAGGING) return
                settleFromDrag(
                    lines, scope, mode, selectedLine, dragEndJob,
                    settleSpec, settleTween, listState, playingIndex, estRowPx,
                    restoreJob, restoreTween,
                )
            }
        }
    }
}
