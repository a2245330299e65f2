package dev.taltebex.player

import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.ListenableFuture

/**
 * Blocks the caller until the future completes; any failure, cancellation or interruption is
 * caught and returned as null.
 */
internal fun awaitSessionResult(future: ListenableFuture<SessionResult>): SessionResult? {
    return runCatching { future.get() }.getOrNull()
}
