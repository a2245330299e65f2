/*
 * Runs up to four Netease searches built from the title and artist at the same time. Returns the
 * distinct songs they found, at most four.
 */
package dev.taltebex.data.lyric

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll

internal suspend fun neteaseCandidates(
    repository: LyricRepository,
    title: String,
    artist: String,
    durationSec: Long,
): List<LyricCandidate> {
    val queries = repository.buildQueries(title, artist, null, null)
        .take(4)
    // All searches share this list, and each add synchronizes on it.
    val found = mutableListOf<LyricCandidate>()
    // Waits for every search to finish, so the returned list is complete. Entries are in the order
    // their searches finished.
    coroutineScope {
        val pending = queries.map { q ->
            async { addNeteaseCandidate(found, repository, q, durationSec) }
        }
        pending.joinAll()
    }
    return found
}
