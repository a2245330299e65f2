/*
 * Stand-in for Media3's MediaSource and MediaSource.Factory (media3-exoplayer). Nothing is decoded:
 * load() opens the source's data, reads a first chunk and closes it.
 */
package androidx.media3.exoplayer.source

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

interface MediaSource {
    /** Called off the main thread; returns the duration found in the data, or C.TIME_UNSET. */
    @Throws(IOException::class)
    fun load(): Long

    /** Whether the source carries a video track. */
    val hasVideo: Boolean get() = false

    interface Factory {
        fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): Factory
        fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): Factory
        fun getSupportedTypes(): IntArray
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}
