/*
 * Stand-in for Media3's ExoPlayer (media3-exoplayer), a player with no sound. It keeps the queue,
 * the current item, play/pause, playback state, repeat and shuffle, speed and volume. The position
 * is worked out from SystemClock.elapsedRealtime() when read; an item's end is a Handler callback
 * on the main looper, after which the player moves on as the repeat and shuffle modes say. An item
 * becoming current under prepare() is opened off the main thread through the MediaSource.Factory
 * (buffering until then, idle if it fails). Its duration comes from the metadata extras
 * ("taltebex.durationSec") or from the data; unknown, the item never ends by itself. Listeners hear
 * the changes of each call on the calling thread, and those of loads and item ends on the main looper.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.source.MediaSource
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.min

class ExoPlayer private constructor(private val mediaSourceFactory: MediaSource.Factory?) : Player {

    class Builder(context: Context) {
        private var factory: MediaSource.Factory? = null
        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory) = apply { factory = mediaSourceFactory }
        // Audio focus, noisy-output and wake-lock handling have nothing to act on without sound.
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = this
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) = this
        fun setWakeMode(wakeMode: Int) = this
        fun build() = ExoPlayer(factory)
    }

    /** One queue slot; a MediaItem may sit in the queue twice. */
    private class Entry(val item: MediaItem) {
        var durationMs = item.mediaMetadata.extras?.getLong("taltebex.durationSec", 0L)
            ?.takeIf { it > 0 }?.times(1000) ?: C.TIME_UNSET
    }

    private val handler = Handler(Looper.getMainLooper())
    private val loader = Executors.newSingleThreadExecutor { Thread(it, "ExoPlayer:Loader").apply { isDaemon = true } }
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val entries = ArrayList<Entry>()
    private var shuffled = ArrayList<Entry>()
    private var current: Entry? = null
    private var loaded: Entry? = null
    @Volatile private var generation = 0
    private var state = Player.STATE_IDLE
    private var pwr = false
    private var loopMode = Player.REPEAT_MODE_OFF
    private var shuffle = false
    private var speed = 1f
    private var basePos = 0L
    private var baseAt = 0L
    private var video = VideoSize.UNKNOWN
    private var surface: Surface? = null
    private var seeks = 0
    private var repeats = 0
    private var reason = 0
    private val ender = Runnable { change { endItem() } }

    @Volatile override var volume = 1f
    override val isPlaying @Synchronized get() = pwr && state == Player.STATE_READY
    override val playWhenReady @Synchronized get() = pwr
    override val playbackState @Synchronized get() = state
    override val mediaItemCount @Synchronized get() = entries.size
    override val currentMediaItemIndex @Synchronized get() = entries.indexOf(current).coerceAtLeast(0)
    override val currentMediaItem @Synchronized get() = current?.item
    override val duration @Synchronized get() = current?.durationMs ?: C.TIME_UNSET
    override val videoSize @Synchronized get() = video
    override val currentPosition: Long
        @Synchronized get() {
            if (!isPlaying) return basePos
            val p = basePos + ((SystemClock.elapsedRealtime() - baseAt) * speed.toDouble()).toLong()
            return if (duration == C.TIME_UNSET) p else min(p, duration)
        }
    override var repeatMode: Int
        @Synchronized get() = loopMode
        set(value) = change { loopMode = value }
    override var shuffleModeEnabled: Boolean
        @Synchronized get() = shuffle
        @JvmName("setShuffleModeEnabledProperty") set(value) = setShuffleModeEnabled(value)

    @Synchronized override fun getMediaItemAt(index: Int) = entries[index].item
    @Synchronized override fun hasNextMediaItem() = step(1, navigationRepeat()) != C.INDEX_UNSET

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) = change {
        entries.clear()
        entries.addAll(mediaItems.map(::Entry))
        current = entries.getOrNull(startIndex)
        basePos = startPositionMs.coerceAtLeast(0)
        loaded = null
        if (state != Player.STATE_IDLE) state = Player.STATE_BUFFERING
        reshuffle()
    }

    override fun addMediaItem(mediaItem: MediaItem) = addMediaItems(Int.MAX_VALUE, listOf(mediaItem))
    override fun addMediaItem(index: Int, mediaItem: MediaItem) = addMediaItems(index, listOf(mediaItem))
    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) = change {
        entries.addAll(index.coerceAtMost(entries.size), mediaItems.map(::Entry))
        if (current == null) {
            current = entries.firstOrNull()
            basePos = 0
            if (state == Player.STATE_ENDED) state = Player.STATE_BUFFERING
        }
    }

    override fun removeMediaItem(index: Int) = change {
        if (entries.removeAt(index) === current) {
            basePos = 0
            current = entries.getOrNull(index)
                ?: entries.lastOrNull()?.also { if (state != Player.STATE_IDLE) state = Player.STATE_ENDED }
        }
    }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) = change { entries.add(newIndex, entries.removeAt(currentIndex)) }

    override fun clearMediaItems() = change {
        entries.clear()
        current = null
        basePos = 0
    }

    override fun prepare() = change {
        if (state == Player.STATE_IDLE) {
            loaded = null
            state = Player.STATE_BUFFERING
        }
    }

    override fun play() = change { pwr = true }
    override fun pause() = change { pwr = false }
    override fun seekTo(positionMs: Long) = seekTo(currentMediaItemIndex, positionMs)
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) = change {
        val target = entries.getOrNull(mediaItemIndex) ?: return@change
        reason = Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
        if (state == Player.STATE_ENDED) {
            state = Player.STATE_BUFFERING
            loaded = null
        }
        current = target
        basePos = positionMs.coerceAtLeast(0)
        seeks++
    }

    override fun seekToNext() {
        val next = synchronized(this) { step(1, navigationRepeat()) }
        if (next != C.INDEX_UNSET) seekTo(next, 0)
    }

    /** Within the first 3 seconds goes to the previous item if there is one, else to the start. */
    override fun seekToPrevious() {
        val index = synchronized(this) {
            step(-1, navigationRepeat()).takeIf { currentPosition <= 3000 && it != C.INDEX_UNSET } ?: currentMediaItemIndex
        }
        seekTo(index, 0)
    }

    override fun setShuffleModeEnabled(shuffleModeEnabled: Boolean) = change {
        shuffle = shuffleModeEnabled
        if (shuffle) reshuffle()
    }

    override fun setPlaybackSpeed(speed: Float) = change { this.speed = speed }
    @Synchronized override fun setVideoSurface(surface: Surface?) { this.surface = surface }
    override fun addListener(listener: Player.Listener) { listeners += listener }
    override fun removeListener(listener: Player.Listener) { listeners -= listener }

    override fun release() {
        synchronized(this) { generation++ }
        handler.removeCallbacks(ender)
        listeners.clear()
        loader.shutdownNow()
    }

    // REPEAT_MODE_ONE repeats an item only when it ends; next/previous move on as with OFF.
    private fun navigationRepeat() = if (loopMode == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_OFF else loopMode

    /** The queue index one step (±1) from the current item in play order, or C.INDEX_UNSET. */
    private fun step(direction: Int, repeatMode: Int): Int {
        val order = if (shuffle) shuffled else entries
        val p = order.indexOf(current ?: return C.INDEX_UNSET) + direction
        val e = order.getOrNull(p)
            ?: if (repeatMode == Player.REPEAT_MODE_ALL) order[(p + order.size) % order.size] else return C.INDEX_UNSET
        return entries.indexOf(e)
    }

    private fun reshuffle() {
        shuffled = ArrayList(listOfNotNull(current) + entries.filter { it !== current }.shuffled())
    }

    private fun endItem() {
        if (!isPlaying || currentPosition < duration) return
        val next = if (loopMode == Player.REPEAT_MODE_ONE) currentMediaItemIndex else step(1, loopMode)
        if (next == C.INDEX_UNSET) {
            basePos = duration
            state = Player.STATE_ENDED
            return
        }
        reason = if (entries[next] === current) Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
            else Player.MEDIA_ITEM_TRANSITION_REASON_AUTO
        if (entries[next] === current) repeats++
        current = entries[next]
        basePos = 0
    }

    /** Opens the current item on the loader thread; the result comes back on the main looper. */
    private fun load() {
        val e = current!!
        val factory = mediaSourceFactory
        loaded = e
        video = VideoSize.UNKNOWN
        state = if (factory == null) Player.STATE_READY else Player.STATE_BUFFERING
        val g = ++generation
        factory ?: return
        loader.execute {
            var error: Exception? = null
            for (attempt in 1..LOAD_ATTEMPTS) {
                if (g != generation) return@execute
                try {
                    val source = factory.createMediaSource(e.item)
                    val durationMs = source.load()
                    whenCurrent(g, e) {
                        if (e.durationMs == C.TIME_UNSET) e.durationMs = durationMs
                        if (source.hasVideo) video = VideoSize(1280, 720)
                        state = Player.STATE_READY
                    }
                    return@execute
                } catch (x: Exception) {
                    error = x
                }
            }
            Log.w("ExoPlayer", "could not open '${e.item.mediaId}'", error)
            whenCurrent(g, e) {
                loaded = null
                state = Player.STATE_IDLE
            }
        }
    }

    private fun whenCurrent(g: Int, e: Entry, block: () -> Unit) = handler.post {
        change { if (g == generation && e === current && state == Player.STATE_BUFFERING) block() }
    }

    private fun snapshot() = listOf(entries.toList(), current, repeats, pwr, state, isPlaying, loopMode, shuffle, video, seeks)

    /**
     * Runs one change under the lock: the position is rebased first, then the shuffle order, the
     * loading of a new current item and the end callback are brought in line, and the listeners
     * are told what differs, outside the lock.
     */
    private fun change(block: () -> Unit) {
        val before: List<Any?>
        val after: List<Any?>
        val transitionReason: Int
        synchronized(this) {
            basePos = currentPosition
            baseAt = SystemClock.elapsedRealtime()
            reason = Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED
            before = snapshot()
            block()
            shuffled.retainAll(entries.toSet())
            for (e in entries) if (e !in shuffled) shuffled.add((0..shuffled.size).random(), e)
            if (current == null && state != Player.STATE_IDLE) state = Player.STATE_ENDED
            if ((state == Player.STATE_BUFFERING || state == Player.STATE_READY) && current !== loaded) load()
            handler.removeCallbacks(ender)
            if (isPlaying && duration != C.TIME_UNSET) {
                handler.postDelayed(ender, ceil((duration - basePos).coerceAtLeast(0) / speed.toDouble()).toLong())
            }
            after = snapshot()
            transitionReason = reason
        }
        val item = (after[1] as Entry?)?.item
        val flags = EVENTS.filterIndexed { i, _ -> before[i] != after[i] }.toSet()
        if (flags.isEmpty()) return
        val events = Player.Events(flags)
        for (l in listeners) {
            if (Player.EVENT_MEDIA_ITEM_TRANSITION in flags) l.onMediaItemTransition(item, transitionReason)
            if (Player.EVENT_PLAY_WHEN_READY_CHANGED in flags) {
                l.onPlayWhenReadyChanged(after[3] as Boolean, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            }
            if (Player.EVENT_VIDEO_SIZE_CHANGED in flags) l.onVideoSizeChanged(after[8] as VideoSize)
            l.onEvents(this, events)
        }
    }

    private companion object {
        /** A failed open is tried again at once, as a fresh resolve, up to this many times in all. */
        const val LOAD_ATTEMPTS = 4
        /** The event each snapshot() slot stands for. */
        val EVENTS = listOf(
            Player.EVENT_TIMELINE_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION, Player.EVENT_MEDIA_ITEM_TRANSITION,
            Player.EVENT_PLAY_WHEN_READY_CHANGED, Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_IS_PLAYING_CHANGED,
            Player.EVENT_REPEAT_MODE_CHANGED, Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
            Player.EVENT_VIDEO_SIZE_CHANGED, Player.EVENT_POSITION_DISCONTINUITY,
        )
    }
}
