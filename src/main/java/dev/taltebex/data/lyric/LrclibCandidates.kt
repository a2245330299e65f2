/*
 * Runs up to four lrclib searches built from the title and artist at the same time and collects
 * their hits into one list.
 */
package dev.taltebex.data.lyric

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlin.math.abs

internal suspend fun lrclibCandidates(
    repository: LyricRepository,
    title: String,
    artist: String,
    durationSec: Long,
): List<LyricCandidate> {
    val queries = repository.buildQueries(title, artist, null, null)
        .take(4)
    val found = mutableListOf<LyricCandidate>()
    // Returns only after every search finishes, so the list is complete. Its order follows the
    // order searches finish, not the query order.
    coroutineScope {
        val pending = queries.map { q ->
            async { addLrclibCandidate(found, repository, q, durationSec) }
        }
        pending.joinAll()
    }
    return found
}

/*
 * Turns lrclib search results into at most three candidates. It keeps only tracks with synced
 * lyrics and, when the video length is known, puts the closest lengths first.
 */
internal suspend fun LyricRepository.lrclibCandidates(
    keyword: String,
    durationSec: Long,
): List<LyricCandidate> = lrclibTracks(keyword)
    .filter { !it.syncedLyrics.isNullOrBlank() }
    .let { tracks ->
        if (durationSec > 0L) tracks.sortedBy { abs(it.duration.toLong() - durationSec) } else tracks
    }
    .take(3)
    .map { track ->
        LyricCandidate(
            "lrclib",
            "",
            "${track.trackName} / ${track.artistName}",
            parseLrc(track.syncedLyrics!!),
            track.duration.toLong() - durationSec,
        )
    }
