/*
 * Stand-in for Media3's Player interface (media3-common): the calls, events and listener callbacks
 * the app uses, shared by the ExoPlayer and MediaController stand-ins.
 */
package androidx.media3.common

import android.view.Surface

/**
 * Declares only part of Media3's Player: overloads such as setMediaItems(list) and getters such as
 * bufferedPosition are absent here.
 */
interface Player {
    val isPlaying: Boolean
    val playWhenReady: Boolean
    val playbackState: Int
    val mediaItemCount: Int
    val currentMediaItemIndex: Int
    val currentMediaItem: MediaItem?
    val currentPosition: Long
    val duration: Long
    val videoSize: VideoSize
    val shuffleModeEnabled: Boolean
    var repeatMode: Int
    var volume: Float

    fun getMediaItemAt(index: Int): MediaItem
    fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long)
    fun addMediaItem(mediaItem: MediaItem)
    fun addMediaItem(index: Int, mediaItem: MediaItem)
    fun addMediaItems(index: Int, mediaItems: List<MediaItem>)
    fun removeMediaItem(index: Int)
    fun moveMediaItem(currentIndex: Int, newIndex: Int)
    fun clearMediaItems()
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun seekTo(mediaItemIndex: Int, positionMs: Long)
    fun seekToNext()
    fun seekToPrevious()
    fun hasNextMediaItem(): Boolean
    fun setShuffleModeEnabled(shuffleModeEnabled: Boolean)
    fun setPlaybackSpeed(speed: Float)
    fun setVideoSurface(surface: Surface?)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun release()

    /**
     * Has only these four callbacks; Media3's Listener also has onIsPlayingChanged,
     * onPlaybackStateChanged, onRepeatModeChanged and others, so here those changes reach a
     * listener only through onEvents.
     */
    interface Listener {
        fun onEvents(player: Player, events: Events) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
    }

    /** The EVENT_* flags of what changed in one update. */
    class Events(private val flags: Set<Int>) {
        fun contains(event: Int) = event in flags
        fun containsAny(vararg events: Int) = events.any { it in flags }
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
        const val REPEAT_MODE_ALL = 2
        const val MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0
        const val MEDIA_ITEM_TRANSITION_REASON_AUTO = 1
        const val MEDIA_ITEM_TRANSITION_REASON_SEEK = 2
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
        const val EVENT_TIMELINE_CHANGED = 0
        const val EVENT_MEDIA_ITEM_TRANSITION = 1
        const val EVENT_PLAYBACK_STATE_CHANGED = 4
        const val EVENT_PLAY_WHEN_READY_CHANGED = 5
        const val EVENT_IS_PLAYING_CHANGED = 7
        const val EVENT_REPEAT_MODE_CHANGED = 8
        const val EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 9
        const val EVENT_POSITION_DISCONTINUITY = 11
        const val EVENT_VIDEO_SIZE_CHANGED = 25
    }
}
