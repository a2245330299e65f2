/*
 * Searches Netease for one query and picks the first song within 15 s of the target. It fetches
 * that song's lyric, merges in the translation, and adds the result to a shared list. The list is
 * capped at four and holds each song id once.
 */
package dev.taltebex.data.lyric

import kotlin.math.abs

internal suspend fun addNeteaseCandidate(
    found: MutableList<LyricCandidate>,
    repository: LyricRepository,
    q: String,
    durationSec: Long,
) {
    if (found.size >= 4) return
    val song = repository.neteaseSearch(q).firstOrNull { s ->
        durationSec <= 0L || abs(s.duration / 1000 - durationSec) <= 15L
    } ?: return
    synchronized(found) {
        found.any { it.remoteId == song.id.toString() } || found.size >= 4
    }
    val (lrc, tlrc) = repository.neteaseLyric(song.id) ?: return
    val main = parseLrc(lrc)
    if (main.isEmpty()) return
    // Without a translation, the parsed main lines are used as they are.
    val timed = tlrc?.let { mergeTranslation(main, parseLrc(it)) } ?: main
    val remoteId = song.id.toString()
    // Joins the song name and comma-separated artists with " / ", dropping null or blank parts. If
    // nothing is left, it uses the query.
    val displayTitle = listOf(song.name, song.artists?.joinToString(",") { it.name })
        .filterNotNull()
        .filter { it.isNotBlank() }
        .joinToString(" / ")
        .ifBlank { q }
    // This is negative when the song is shorter, for example 185 - 190 = -5.
    val diff = song.duration / 1000 - durationSec
    val candidate = LyricCandidate("网易云", remoteId, displayTitle, timed, diff)
    // Checked again under the lock, because another search may have added the same song or filled
    // the list in the meantime.
    synchronized(found) {
        if (found.none { it.remoteId == candidate.remoteId } &&
            found.size < 4
        ) {
            found.add(candidate)
        }
    }
}
