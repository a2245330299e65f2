/*
 * Loads lyric candidates for a video at most once, writing the list or an error message into
 * Compose state.
 */
package dev.taltebex.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

import dev.taltebex.data.lyric.LyricCandidate
import dev.taltebex.data.lyric.LyricRepository
import dev.taltebex.player.PlayerState

internal suspend fun loadLyricCandidates(
    bvid: String,
    lyricRepository: LyricRepository?,
    state: PlayerState,
    candidatesState: MutableState<List<LyricCandidate>?>,
    loadErrorState: MutableState<String?>,
) {
    // An already loaded list, even an empty one, or a blank bvid stops the load.
    if (candidatesState.value != null || bvid.isBlank()) return
    try {
        candidatesState.value = lyricRepository!!.listCandidates(
            bvid,
            state.title.orEmpty(),
            state.artist.orEmpty(),
            state.durationMs / 1000,
        )
    } catch (e: CancellationException) {
        // A cancelled load is no failure: nothing is stored and the caller sees the cancellation.
        throw e
    } catch (e: Exception) {
        // A failure leaves the candidate state null, so a later call tries again.
        loadErrorState.value = e.message ?: "加载失败"
    }
}
