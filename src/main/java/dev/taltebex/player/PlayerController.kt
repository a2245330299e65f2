/*
 * Forwards playback commands from the UI to a Media3 MediaController bound to MusicService,
 * connecting on first use. When a connected controller is already cached and no deferred command
 * is waiting, a command runs at once on the caller's thread; otherwise it is launched on a
 * main-thread scope that connects first and holds commandMutex so deferred commands run one at a
 * time in launch order. Queue helpers compare items by mediaId to avoid duplicates. session is
 * bumped whenever the queue is replaced or cleared, and playerState turns listener events into a
 * Flow of snapshots.
 */
package dev.taltebex.player

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Thin bridge between the UI layer and Media3's [MediaController].
 *
 * The [MediaController] is built from a [SessionToken] pointing at [MusicService].
 * All playback commands are forwarded to it; state is observed via a [Player.Listener]
 * wrapped in a [Flow].
 */
class PlayerController(private val context: Context) {

    @Volatile private var controller: MediaController? = null

    // SupervisorJob so one failed command doesn't cancel the whole scope
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * connectMutex keeps a second buildAsync from starting while one is in flight. commandMutex
     * orders the commands that had to wait for a connection.
     */
    private val connectMutex = Mutex()
    internal val commandMutex = Mutex()
    // Incremented whenever the queue is replaced or cleared.
    var session = 0
        internal set

    // Connects once; later calls return the connected controller right away.

    internal suspend fun controller(): MediaController = withContext(Dispatchers.IO) {
        // Checks first without the lock, so an already connected controller is returned without
        // contention.
        controller?.let { if (it.isConnected) return@withContext it }
        connectMutex.withLock {
            // Checks again under the lock because another coroutine may have finished connecting
            // while this one waited.
            controller?.let { if (it.isConnected) return@withContext it }
            val token = SessionToken(
                context,
                ComponentName(context, MusicService::class.java),
            )
            // get() blocks until the session accepts the connection, which is why this runs on
            // Dispatchers.IO. The controller is cached only on success; a failed build throws out
            // of the calling coroutine instead.
            MediaController.Builder(context, token).buildAsync().get()
                .also { controller = it }
        }
    }

    /**
     * Commands given here must tolerate running either at once or later, after a connection is
     * made.
     */
    private fun withController(block: (MediaController) -> Unit) {
        val c = controller
        if (c != null && c.isConnected && !commandMutex.isLocked) {
            block(c)
            return
        }
        scope.launch {
            commandMutex.withLock { block(controller()) }
        }
    }

    // Jumps to startIndex@startPositionMs; positions the player before prepare() so it starts there.
    fun playQueue(items: List<MediaItem>, startIndex: Int = 0, startPositionMs: Long = 0L) {
        val c = controller
        if (c != null && c.isConnected && !commandMutex.isLocked) {
            // Incremented before the new items are set, so a reader comparing session values
            // treats the old queue as gone.
            session++
            c.setMediaItems(items, startIndex, startPositionMs)
            // setMediaItems already fixes the start index and position, so prepare() loads from
            // there rather than from the start of the queue.
            c.prepare()
            c.play()
        } else {
            scope.launch {
                commandMutex.withLock {
                    val ctrl = controller()
                    session++
                    ctrl.setMediaItems(items, startIndex, startPositionMs)
                    ctrl.prepare()
                    ctrl.play()
                }
            }
        }
    }

    fun playPause() = withController { if (it.isPlaying) it.pause() else it.play() }
    fun pause() = withController { it.pause() }
    fun seekTo(positionMs: Long) = withController { it.seekTo(positionMs) }
    fun skipToNext() = withController { it.seekToNext() }
    fun skipToPrevious() = withController { it.seekToPrevious() }
    fun retry() = withController { it.prepare(); it.play() }
    fun playAt(index: Int) = withController {
        // An index outside the queue is ignored with no callback or error.
        if (index in 0 until it.mediaItemCount) { it.seekTo(index, 0); it.play() }
    }
    fun removeAt(index: Int) = withController {
        if (index in 0 until it.mediaItemCount) it.removeMediaItem(index)
    }
    fun moveItem(from: Int, to: Int) = withController {
        val count = it.mediaItemCount
        // Example: with 3 items, moveItem(0, 2) moves the item, while moveItem(1, 1) and
        // moveItem(0, 3) do nothing.
        if (from in 0 until count && to in 0 until count && from != to) it.moveMediaItem(from, to)
    }
    fun appendCurrentToQueue() = withController {
        val current = it.currentMediaItem
        if (current != null) it.addMediaItem(current)
    }

    fun playNext(item: MediaItem, onAlreadyQueued: (Boolean) -> Unit = {}) = withController { c ->
        val existingIdx = (0 until c.mediaItemCount)
            .firstOrNull { c.getMediaItemAt(it).mediaId == item.mediaId }
        when {
            // With an empty queue there is no current index to insert after, so the item becomes
            // the whole queue.
            existingIdx == null && c.mediaItemCount == 0 -> {
                c.setMediaItems(listOf(item), 0, 0L); c.prepare(); c.play()
            }
            existingIdx == null -> {
                // A new item is not reported through onAlreadyQueued.
                c.addMediaItem(c.currentMediaItemIndex + 1, item)
            }
            existingIdx == c.currentMediaItemIndex -> {
                onAlreadyQueued(true)
            }
            else -> {
                // currentMediaItemIndex is read again after removal, so the slot is correct either
                // way. Example: queue [A,B,C] with current index 2 and existing item at 0.
                // Removing it gives [B,C] with current 1, and the item is reinserted at 2. With
                // current 0 and existing item at 2, removal leaves current at 0 and the item goes
                // back in at 1.
                c.removeMediaItem(existingIdx)
                c.addMediaItem(c.currentMediaItemIndex + 1, item)
                onAlreadyQueued(false)
            }
        }
    }

    fun addToQueue(item: MediaItem, onDuplicate: () -> Unit = {}) = withController { c ->
        val isDuplicate = (0 until c.mediaItemCount)
            .any { c.getMediaItemAt(it).mediaId == item.mediaId }
        // Passing mediaItemCount as the index appends at the end.
        if (isDuplicate) onDuplicate() else c.addMediaItem(c.mediaItemCount, item)
    }

    // Toggles playback if the item is already current; otherwise jumps to it or inserts it after the current item.
    fun playNow(item: MediaItem) = withController { c ->
        val existingIdx = (0 until c.mediaItemCount)
            .firstOrNull { c.getMediaItemAt(it).mediaId == item.mediaId }
        // Also requires currentMediaItem, so an index match with no loaded current item falls
        // through to a seek instead of toggling.
        val alreadyCurrentWithContent = existingIdx != null &&
            existingIdx == c.currentMediaItemIndex && c.currentMediaItem != null
        when {
            alreadyCurrentWithContent -> if (c.isPlaying) c.pause() else c.play()
            existingIdx != null -> {
                c.seekTo(existingIdx, 0)
                c.play()
            }
            c.mediaItemCount == 0 -> {
                c.setMediaItems(listOf(item), 0, 0L); c.prepare(); c.play()
            }
            else -> {
                val insertAt = c.currentMediaItemIndex + 1
                c.addMediaItem(insertAt, item)
                // Seeks to insertAt because the new item sits right after the current one;
                // insertAt is captured before the insert changes the count.
                c.seekTo(insertAt, 0L)
                c.play()
            }
        }
    }

    // Plays item from history even if not in the queue: scan queue, then seek, then append+seek.
    fun playFromHistory(item: MediaItem) = withController { c ->
        val existingIdx = (0 until c.mediaItemCount)
            .firstOrNull { c.getMediaItemAt(it).mediaId == item.mediaId }
        when {
            existingIdx != null -> { c.seekTo(existingIdx, 0); c.play() }
            c.mediaItemCount == 0 -> {
                c.setMediaItems(listOf(item), 0, 0L); c.prepare(); c.play()
            }
            else -> {
                c.addMediaItem(c.mediaItemCount, item)
                // mediaItemCount already includes the item just added, so count minus one is its
                // index.
                c.seekTo(c.mediaItemCount - 1, 0)
                c.play()
            }
        }
    }

    /**
     * mode is passed unchecked, so it must be one of the Player.REPEAT_MODE_* values.
     */
    fun setRepeatMode(mode: Int) = withController { it.repeatMode = mode }
    fun setShuffle(enabled: Boolean) = withController { it.setShuffleModeEnabled(enabled) }
    fun setPlaybackSpeed(speed: Float) = withController { it.setPlaybackSpeed(speed) }

    fun clearQueue() {
        val c = controller
        if (c != null && c.isConnected && !commandMutex.isLocked) {
            // Same ordering as playQueue: session moves before the items are dropped.
            session++
            c.clearMediaItems()
        } else {
            scope.launch {
                commandMutex.withLock {
                    val ctrl = controller()
                    session++
                    ctrl.clearMediaItems()
                }
            }
        }
    }

    // Appends in one addMediaItems call, skipping items already queued and duplicates within items.
    fun appendSongsToQueue(items: List<MediaItem>) = withController { c ->
        if (items.isNotEmpty()) {
            // Sized at twice the queue length so the set does not need to resize while it is
            // filled.
            val queuedIds = HashSet<String>(c.mediaItemCount * 2)
            val count = c.mediaItemCount
            for (i in 0 until count) queuedIds.add(c.getMediaItemAt(i).mediaId)
            // Example: queue holds Y, items are [X, Y, X], and toAdd is [X].
            val toAdd = items.distinctBy { it.mediaId }.filter { it.mediaId !in queuedIds }
            if (toAdd.isNotEmpty()) c.addMediaItems(c.mediaItemCount, toAdd)
        }
    }

    // Returns 0 when disconnected.
    fun currentPosition(): Long = controller?.takeIf { it.isConnected }?.currentPosition?.coerceAtLeast(0) ?: 0L
    /**
     * Media3 reports an unknown duration as a negative constant, which is clamped to 0 here.
     */
    fun duration(): Long = controller?.takeIf { it.isConnected }?.duration?.coerceAtLeast(0) ?: 0L

    fun toggleVideo(onResult: (isVideo: Boolean) -> Unit = {}) {
        scope.launch {
            // Always waits for controller() and does not take commandMutex, so this is not ordered
            // with deferred commands.
            val c = controller()
            val future = c.sendCustomCommand(
                SessionCommand(MusicService.COMMAND_TOGGLE_VIDEO, Bundle.EMPTY),
                Bundle.EMPTY,
            )
            // The future blocks on get(), so it is read on IO and onResult then runs back on the
            // main scope; a null result or missing extra gives false.
            val result = withContext(Dispatchers.IO) { future.get() }
            onResult(result?.extras?.getBoolean(MusicService.EXTRA_IS_VIDEO) ?: false)
        }
    }

    fun setVideoSurface(surface: Surface?) = withController { it.setVideoSurface(surface) }

    fun release() {
        // Does not cancel scope, so a command launched later still reconnects through
        // controller().
        controller?.release()
        controller = null
    }

    /** Emits a new [PlayerState] snapshot whenever the player state changes. */
    fun playerState(): Flow<PlayerState> = callbackFlow {
        // Connecting happens when the flow is collected, not when playerState() is called.
        val c = controller()
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                trySend(c.toState())
            }
        }
        c.addListener(listener)
        // Sends a snapshot at once so a collector has state before any player event arrives.
        trySend(c.toState())
        // The listener is removed when the collector cancels, so it does not outlive the flow.
        awaitClose { c.removeListener(listener) }
    }
}
