/*
 * Immutable value holding one lyric result: source, remote id, title, timed lines and duration
 * delta in seconds.
 */
package dev.taltebex.data.lyric

import kotlin.math.abs

data class LyricCandidate(
    val source: String,
    val remoteId: String,
    val displayTitle: String,
    val lines: List<LyricLine>,
    val durationDeltaSec: Long,
) {
    /**
     * Lower is a better match: the seconds off the target length (when it is known), plus 60 when
     * the song name is not in the video title (the words are what matters) and 30 when the first
     * artist is not in the display title.
     */
    fun matchScore(title: String, artist: String, durationSec: Long): Long {
        val name = displayTitle.substringBefore(" / ").trim()
        val first = artist.substringBefore(",").trim()
        return (if (durationSec > 0) abs(durationDeltaSec) else 0L) +
            (if (name.isNotEmpty() && !title.contains(name, ignoreCase = true)) 60 else 0) +
            (if (first.isNotEmpty() && !displayTitle.contains(first, ignoreCase = true)) 30 else 0)
    }
}
