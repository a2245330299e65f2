/*
 * Wraps one row's index, the seek callback and the shared lyric state into a no-argument click
 * handler. A tap then runs onRowTap with exactly these values; the index is fixed at construction,
 * so each row needs its own instance.
 */
package dev.taltebex.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.taltebex.data.lyric.LyricLine
import kotlinx.coroutines.Job

/** 歌词行 clickable 的 onClick 体（转发到 onRowTap）*/
internal class RowTapAction(
    private val index: Int,
    private val onSeek: (Long) -> Unit,
    private val lines: List<LyricLine>,
    private val mode: MutableState<LyricMode>,
    private val dragEndJob: MutableState<Job?>,
    private val restoreJob: MutableState<Job?>,
    private val selectedLine: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        onRowTap(onSeek, lines, mode, dragEndJob, restoreJob, selectedLine, index)
    }
}
