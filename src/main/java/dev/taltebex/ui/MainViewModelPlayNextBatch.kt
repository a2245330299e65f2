/*
 * Inserts each song as next-to-play one at a time, caching its aid by bvid, then reports how many
 * were given.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song

/**
 * 「批量插队」的本体([MainViewModel.playNextBatch] 拆出来的执行体)。逐首调 `PlayerController.playNext`、
 * 不走 `_queue`,最后给个 notice。
 */
internal fun MainViewModel.playNextBatchJob(songs: List<Song>) {
    songs.forEach {
        // 顺手缓存 aid。
        if (it.aid > 0) aidCache[it.bvid] = it.aid
        playerController.playNext(it.toMediaItem())
    }
    _queueNotice.value = "已把 ${songs.size} 首插入下一首播放"
}
