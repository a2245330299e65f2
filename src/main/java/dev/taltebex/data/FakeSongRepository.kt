/*
 * Serves a fixed three-song catalog through SongRepository, with search waiting briefly before it
 * answers.
 */
package dev.taltebex.data

import dev.taltebex.domain.PagedResult
import dev.taltebex.domain.Song
import dev.taltebex.domain.SongRepository
import kotlinx.coroutines.delay

class FakeSongRepository : SongRepository {
    private val catalog = listOf(
        Song("fake-1", title = "_demo 钢琴曲", artist = "Kevin MacLeod", coverUrl = null, durationSec = 38, audioUrl = "https://www.kozco.com/tech/piano2-CleanCut.mp3"),
        Song("fake-2", title = "demo 环境音", artist = "SoundHelix", coverUrl = null, durationSec = 430, audioUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3"),
        Song("fake-3", title = "示例歌曲", artist = "SoundHelix", coverUrl = null, durationSec = 460, audioUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-2.mp3"),
    )
    override suspend fun search(keyword: String, page: Int): PagedResult<Song> {
        // Suspends 300 ms before every search, so callers always see a short wait.
        delay(300)
        // A blank keyword returns the whole catalog; otherwise title or artist must contain it,
        // ignoring case, so "soundhelix" keeps fake-2 and fake-3.
        val r = if (keyword.isBlank()) catalog
        else catalog.filter { it.title.contains(keyword, true) || it.artist.contains(keyword, true) }
        // Always one page with nothing more, whatever page is asked for.
        return PagedResult(r, page = 1, hasMore = false)
    }
    override suspend fun getRanking(): List<Song> = catalog
}
