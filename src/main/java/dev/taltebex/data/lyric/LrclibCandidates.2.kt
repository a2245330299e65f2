/*
 * Turns lrclib search results into at most three candidates. It keeps only tracks with synced
 * lyrics and, when the video length is known, puts the closest lengths first.
 */
package dev.taltebex.data.lyric

import kotlin.math.abs

private suspend fun LyricRepository.lrclibCandidates(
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
