/*
 * Favorites queue entries one at a time by resolving each aid from its mediaId, and tallies
 * successes and failures for a final notice.
 */
package dev.taltebex.ui

import dev.taltebex.player.QueueEntry
import java.io.IOException
import kotlinx.coroutines.delay

/** 把队列条目（按 mediaId 取 aid）逐个收藏到指定收藏夹，每首间隔 300ms，最后写入结果提示。 */
internal suspend fun favoriteFromQueue(
    folderIds: List<Long>,
    entries: List<QueueEntry>,
    viewModel: MainViewModel,
) {
    // All folder ids are sent in one comma-joined string, so [3, 7] becomes "3,7".
    val folderIdsStr = folderIds.joinToString(",")
    var ok = 0
    var failed = 0
    entries.forEach { entry ->
        try {
            val aid = viewModel.favoriteRepository.fetchAid(entry.mediaId)
            // A non-positive aid counts as a failure, and no error stops the loop.
            if (aid > 0) {
                viewModel.favoriteRepository.modify(aid, folderIdsStr)
                ok++
            } else throw IOException("取 aid 失败")
        } catch (e: Exception) { failed++ }
        delay(300)
    }
    viewModel._queueNotice.value = when {
        failed == 0 -> "已收藏 $ok 首到 ${folderIds.size} 个收藏夹"
        ok == 0 -> "收藏失败,请稍后重试"
        else -> "成功 $ok 首,失败 $failed 首(网络波动可重试)"
    }
}
