/* Stand-in for Media3's MediaMetadata (media3-common): the fields the app sets and reads. */
package androidx.media3.common

import android.net.Uri
import android.os.Bundle

/**
 * Carries only title, artist, artwork URI and extras; Media3's MediaMetadata has many more fields,
 * such as album title and genre.
 */
data class MediaMetadata(
    val title: CharSequence?,
    val artist: CharSequence?,
    val artworkUri: Uri?,
    val extras: Bundle?,
) {
    fun buildUpon() = Builder(this)

    class Builder internal constructor(private var m: MediaMetadata) {
        constructor() : this(EMPTY)
        fun setTitle(title: CharSequence?) = apply { m = m.copy(title = title) }
        fun setArtist(artist: CharSequence?) = apply { m = m.copy(artist = artist) }
        fun setArtworkUri(artworkUri: Uri?) = apply { m = m.copy(artworkUri = artworkUri) }
        fun setExtras(extras: Bundle?) = apply { m = m.copy(extras = extras) }
        fun build() = m
    }

    companion object {
        @JvmField val EMPTY = MediaMetadata(null, null, null, null)
    }
}
