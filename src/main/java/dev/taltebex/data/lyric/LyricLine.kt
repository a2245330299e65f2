/*
 * Immutable lyric line pairing a millisecond time with its text; translation is optional and defaults to
 * null.
 */
package dev.taltebex.data.lyric

data class LyricLine(
    val timeMs: Long,
    val text: String,
    val translation: String? = null,
)
