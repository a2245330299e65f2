/* Stand-in for Media3's VideoSize (media3-common). */
package androidx.media3.common

data class VideoSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val UNKNOWN = VideoSize(0, 0)
    }
}
