/*
 * Immutable value holding one lyric result: source, remote id, title, timed lines and duration
 * delta in seconds.
 */
package dev.taltebex.data.lyric

data class LyricCandidate(
    val source: String,
    val remoteId: String,
    val displayTitle: String,
    val lines: List<LyricLine>,
    val durationDeltaSec: Long,
)
