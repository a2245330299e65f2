/*
 * Counts a sleep timer down once a minute and pauses playback at zero.
 */
package dev.taltebex.ui

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.setSleepTimerJob(minutes: Int) {
    repeat(minutes) {
        delay(60_000)
        // 期间被取消(置为 null)就停止计时。
        val left = _sleepMinutesLeft.value ?: return
        val next = left - 1
        // For example, 1 left gives 0, so it pauses and clears instead of storing 0.
        if (next <= 0) {
            playerController.pause()
            _sleepMinutesLeft.value = null
            return
        }
        _sleepMinutesLeft.value = next
    }
}
