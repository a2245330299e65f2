/*
 * Fetches the Bili context for a video id and returns null instead of throwing when the lookup
 * fails.
 */
package dev.taltebex.data.lyric

internal suspend fun fetchBiliContext(repository: LyricRepository, bvid: String): LyricRepository.BiliContext? {
    return runCatching { repository.biliContext(bvid) }.getOrNull()
}
