/*
 * Builds lyric candidates from two concurrent sources inside one coroutine scope: NetEase song
 * lookups, each scored in its own child coroutine, and keyword-based lrc results, so a failure in
 * either cancels the whole scope.
 */
package dev.taltebex.data.lyric

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** 歌词搜索：网易云一路按关键词搜歌（最多 10 首）并发生成候选，给定时长时仅保留时长差 ≤30s 的，最多 5 首；
 *  同时按关键词取一批 lrc 候选；两路合并去重后排序。 */
internal suspend fun searchCandidates(
    keyword: String,
    repository: LyricRepository,
    durationSec: Long,
): List<LyricCandidate> {
    if (keyword.isBlank()) return emptyList()

    return coroutineScope {
        val neteaseDeferred = async {
            val songs = repository.neteaseSearch(keyword, 10)
            val scored = songs.map { song -> async { repository.neteaseCandidate(song, durationSec, keyword) } }
                .awaitAll()
                .filterNotNull()
            // A durationSec of 0 or less means the duration is unknown, so the 30 s filter is
            // skipped.
            if (durationSec > 0) {
                scored.filter { kotlin.math.abs(it.durationDeltaSec) <= 30 }.take(5)
            } else scored.take(5)
        }
        val lrcDeferred = async { repository.lrclibCandidates(keyword, durationSec) }

        val neteaseItems = neteaseDeferred.await()
        val lrcItems = lrcDeferred.await()

        // 合并去重（按 source + displayTitle），再做排序。
        val merged = (neteaseItems + lrcItems)
            .distinctBy { it.source + it.displayTitle }

        // Closest duration comes first; sortedBy is stable, so ties keep NetEase items ahead of
        // lrc ones.
        merged.sortedBy { kotlin.math.abs(it.durationDeltaSec) }
    }
}
