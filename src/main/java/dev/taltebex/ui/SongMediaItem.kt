/*
 * Converts a Song into a Media3 MediaItem that carries its id, play URI, title, artist, optional
 * artwork and duration.
 */
package dev.taltebex.ui

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import dev.taltebex.domain.Song

/** extras 里存歌曲时长(秒)的键。 */
const val META_DURATION_SEC = "taltebex.durationSec"

/** Song → MediaItem 转换。歌曲时长(大于 0 时)经 extras 透传。 */
fun Song.toMediaItem(): MediaItem = MediaItem.Builder()
    .setMediaId(mediaId)
    .setUri(playUri())
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .apply { coverUrl?.let { setArtworkUri(Uri.parse(it)) } }
            .setExtras(
                Bundle().apply {
                    // A duration of 0 or less is left out, so the key is absent rather than zero
                    // when no length is known.
                    if (durationSec > 0) putLong(META_DURATION_SEC, durationSec)
                }
            )
            .build()
    )
    .build()
