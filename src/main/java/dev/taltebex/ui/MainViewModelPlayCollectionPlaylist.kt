/*
 * Loads a collection into the player page by page: playback starts from page one, and later pages
 * are appended in the background for as long as the same player session lasts.
 */
package dev.taltebex.ui

import dev.taltebex.data.CollectionRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * 把整个合集当歌单播。先取第 1 页就开播,然后在后台一页一页往播放队列末尾追加(按 bvid 去重)。
 *
 * 只往 [playerController] 里追加,不动 _queue。
 *
 * 期间 `session` 变了(用户又换播了别的)就停止追加。某页取失败时隔 1.5 秒重试,连续失败 3 次才收手;
 * 成功取到一页就把失败计数清零。
 */
internal suspend fun MainViewModel.playCollectionPlaylistJob(mid: Long, seasonId: Long) {
    try {
        val first = CollectionRepository.page(mid, seasonId, 1)
        if (first.songs.isEmpty()) {
            _queueNotice.value = "这个合集还是空的"
            return
        }
        markPlayingPlaylist("collection:$seasonId", first.songs.first())
        playQueue(first.songs, 0)
        // This is read after playQueue, so the loop keeps appending only while the session this
        // playlist started in is still current.
        val session = playerController.session
        var all = first.songs
        var hasMore = first.hasMore
        var pageNo = 1
        var failures = 0
        while (hasMore && playerController.session == session) {
            val next: CollectionRepository.Page = try {
                CollectionRepository.page(mid, seasonId, pageNo + 1)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures++
                if (failures < 3) { delay(1500); continue }
                break
            }
            pageNo++
            hasMore = next.hasMore
            // Checking against all, not just the previous page, drops any bvid already queued from
            // any earlier page.
            val fresh = next.songs.filter { s -> all.none { it.bvid == s.bvid } }
            if (fresh.isNotEmpty()) {
                all = all + fresh
                playerController.appendSongsToQueue(fresh.map { it.toMediaItem() })
            }
            failures = 0
        }
    } catch (e: CancellationException) {
        // A cancelled job is no failure: it ends quietly and the caller sees the cancellation.
        throw e
    } catch (e: Exception) {
        _queueNotice.value = "合集播放失败:${e.message}"
    }
}
