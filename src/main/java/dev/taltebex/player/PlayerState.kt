/*
 * The snapshot of the player that the UI reads: the current item's id and metadata, play and
 * buffering flags, repeat and shuffle modes, the queue, and whether the MV source is on with its
 * frame size. toState builds one from the controller on every player event.
 */
package dev.taltebex.player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController

/** 队列中的一项，mediaId 即 bvid。 */
data class QueueEntry(
    val mediaId: String,
    val title: String,
    val artist: String,
    val artworkUri: String?,
)

data class PlayerState(
    val currentMediaId: String? = null,
    val currentIndex: Int = -1,
    val title: String? = null,
    val artist: String? = null,
    val artworkUri: String? = null,
    /** 0 when the length is not known yet. */
    val durationMs: Long = 0L,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val shuffleEnabled: Boolean = false,
    val queue: List<QueueEntry> = emptyList(),
    /** 当前播放的是 MV（bili-mv://）源。 */
    val isVideo: Boolean = false,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
)

private fun MediaItem.toEntry() = QueueEntry(
    mediaId = mediaId,
    title = mediaMetadata.title?.toString().orEmpty(),
    artist = mediaMetadata.artist?.toString().orEmpty(),
    artworkUri = mediaMetadata.artworkUri?.toString(),
)

/** The player's duration when known, else the song length the item carries in its extras. */
fun MediaController.toState(): PlayerState {
    val item = currentMediaItem
    val extrasSec = item?.mediaMetadata?.extras?.getLong("taltebex.durationSec", 0L) ?: 0L
    return PlayerState(
        currentMediaId = item?.mediaId,
        currentIndex = currentMediaItemIndex,
        title = item?.mediaMetadata?.title?.toString(),
        artist = item?.mediaMetadata?.artist?.toString(),
        artworkUri = item?.mediaMetadata?.artworkUri?.toString(),
        durationMs = duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: (extrasSec * 1000),
        isPlaying = isPlaying,
        isBuffering = playbackState == Player.STATE_BUFFERING,
        repeatMode = repeatMode,
        shuffleEnabled = shuffleModeEnabled,
        queue = (0 until mediaItemCount).map { getMediaItemAt(it).toEntry() },
        isVideo = BiliDataSources.MV_SCHEME.equals(item?.localConfiguration?.uri?.scheme, ignoreCase = true),
        videoWidth = videoSize.width,
        videoHeight = videoSize.height,
    )
}
