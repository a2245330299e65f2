/*
 * Packs a row index with the seek callback, the lyric lines, the mode, both job holders and
 * selectedLine into a click handler. Invoking it forwards all of them unchanged to onRowTap for
 * that one row.
 */
package dev.taltebex.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.taltebex.data.lyric.LyricLine
import kotlinx.coroutines.Job

/** 歌词行 clickable 的 onClick 体（delegate 到 [onRowTap]）*/
internal class RowClickAction(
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
