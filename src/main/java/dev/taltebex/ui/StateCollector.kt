/*
 * Applies each emitted PlayerState to the view model's state, then loads lyrics and records play
 * history for that same value.
 */
package dev.taltebex.ui

import dev.taltebex.player.PlayerState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** 把 [PlayerState] 塞进 state，并顺带加载歌词、记录播放历史。 */
internal class StateCollector(private val viewModel: MainViewModel) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        viewModel._state.update { it.copy(player = value) }
        viewModel.loadLyricFor(value)
        viewModel.recordPlayHistory(value)
    }
}
