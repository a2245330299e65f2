/* Stand-in for Media3's MediaItem (media3-common): id, play URI and metadata. */
package androidx.media3.common

import android.net.Uri

data class MediaItem(
    val mediaId: String,
    val localConfiguration: LocalConfiguration?,
    val mediaMetadata: MediaMetadata,
) {
    /**
     * Holds only the URI; Media3's LocalConfiguration also carries the MIME type, DRM, subtitle
     * and cache-key settings.
     */
    data class LocalConfiguration(val uri: Uri)

    fun buildUpon() =
        Builder().setMediaId(mediaId).setUri(localConfiguration?.uri?.toString()).setMediaMetadata(mediaMetadata)

    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var metadata = MediaMetadata.EMPTY
        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setUri(uri: String?) = apply { this.uri = uri?.let(Uri::parse) }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { metadata = mediaMetadata }
        fun build() = MediaItem(mediaId, uri?.let(::LocalConfiguration), metadata)
    }
}
