/* Stand-in for Media3's AudioAttributes (media3-common): a value the player is handed and keeps. */
package androidx.media3.common

class AudioAttributes private constructor(val contentType: Int, val usage: Int) {
    class Builder {
        private var contentType = 0
        private var usage = C.USAGE_MEDIA
        fun setContentType(contentType: Int) = apply { this.contentType = contentType }
        fun setUsage(usage: Int) = apply { this.usage = usage }
        fun build() = AudioAttributes(contentType, usage)
    }
}
