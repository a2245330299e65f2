/*
 * Adds at most one synced lrclib lyric to a list that concurrent searches share, capped at two
 * entries.
 */
package dev.taltebex.data.lyric

import kotlin.math.abs

internal suspend fun addLrclibCandidate(
    found: MutableList<LyricCandidate>,
    repository: LyricRepository,
    q: String,
    durationSec: Long,
) {
    // This early exit reads the size outside the lock, so the locked check below is what enforces
    // the cap.
    if (found.size >= 2) return
    for (t in repository.lrclibTracks(q)) {
        // Skips tracks more than 15 s off the target, such as 210 against 190. A target of zero or
        // less turns the check off.
        if (durationSec > 0L && abs(t.duration.toLong() - durationSec) > 15L) continue
        val lines = t.syncedLyrics?.let { parseLrc(it) }.orEmpty()
        if (lines.isEmpty()) continue
        val title = "${t.trackName} / ${t.artistName}"
        synchronized(found) {
            if (found.none { it.displayTitle == title } && found.size < 2) {
                found.add(
                    LyricCandidate("lrclib", "", title, lines, t.duration.toLong() - durationSec),
                )
            }
        }
        // Stops after the first track that has synced lyrics, even when its title was already in
        // the list.
        break
    }
}
