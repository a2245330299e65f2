/* Stand-in for Media3's C (media3-common): the constants the app and the other stand-ins use. */
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val LENGTH_UNSET = -1
    const val RESULT_END_OF_INPUT = -1
    const val INDEX_UNSET = -1
    const val CONTENT_TYPE_OTHER = 4
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val USAGE_MEDIA = 1
    const val WAKE_MODE_NETWORK = 2
}
