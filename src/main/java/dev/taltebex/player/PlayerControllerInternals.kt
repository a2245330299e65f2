/*
 * Queue commands run on the MediaController one at a time under commandMutex, and session is
 * bumped inside the same lock before each queue change.
 */
package dev.taltebex.player

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.sync.withLock

internal suspend fun PlayerController.clearQueueWithController() {
    commandMutex.withLock {
        val ctrl: MediaController = controller()
        session++
        ctrl.clearMediaItems()
    }
}

internal suspend fun PlayerController.playQueueWithController(
    items: List<MediaItem>,
    startIndex: Int,
    startPositionMs: Long,
) {
    commandMutex.withLock {
        val ctrl: MediaController = controller()
        session++
        ctrl.setMediaItems(items, startIndex, startPositionMs)
        ctrl.prepare()
        ctrl.play()
    }
}

/**
 * Blocks the caller until the future completes; any failure, cancellation or interruption is
 * caught and returned as null.
 */
internal fun awaitSessionResult(future: ListenableFuture<SessionResult>): SessionResult? {
    return runCatching { future.get() }.getOrNull()
}
