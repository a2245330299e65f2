/*
 * Builds a shuffled radio queue from a seed song's related results, and gives notices for empty or
 * failed fetches.
 */
package dev.taltebex.ui

import dev.taltebex.data.BiliSongRepository

/**
 * 「相似歌曲电台」([MainViewModel.playRelated] 拆出来的 suspend 体)。取种子的相关歌曲,
 * 打乱后铺成新的播放队列。取不到时给个 notice。
 */
internal suspend fun MainViewModel.playRelatedJob(bvid: String, title: String) {
    try {
        val related = BiliSongRepository.getRelated(bvid)
        // 过滤掉种子本身。
        val seeds = related.filter { it.bvid != bvid }
        if (seeds.isEmpty()) {
            _queueNotice.value = "没找到相似歌曲"
            return
        }
        playQueueShuffled(seeds)
        // The title is cut to 20 characters to keep the notice short.
        _queueNotice.value = "相似歌曲电台:基于「${title.take(20)}」"
    } catch (e: Exception) {
        _queueNotice.value = "相似歌曲拉取失败:${e.message}"
    }
}
