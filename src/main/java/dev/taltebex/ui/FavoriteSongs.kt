/*
 * Takes the aid from the song when it has one and looks it up otherwise; failures are counted
 * rather than rethrown, so every song is tried.
 */
package dev.taltebex.ui

import dev.taltebex.domain.Song
import java.io.IOException
import kotlinx.coroutines.delay

/** 把曲目列表逐个收藏到指定收藏夹，每首间隔 300ms，最后写入结果提示。 */
internal suspend fun favoriteSongs(folderIds: List<Long>, songs: List<Song>, viewModel: MainViewModel) {
    val folderIdsStr = folderIds.joinToString(",")
    var ok = 0
    var failed = 0
    songs.forEach { song ->
        try {
            // 优先用曲目自带的 aid，缺失时按 bvid 查询。
            val aid = if (song.aid > 0) song.aid else viewModel.favoriteRepository.fetchAid(song.bvid)
            if (aid > 0) {
                viewModel.favoriteRepository.modify(aid, folderIdsStr)
                ok++
            } else throw IOException("取 aid 失败")
        } catch (e: Exception) { failed++ }
        delay(300)
    }
    // With ok=2 and failed=1 the notice reports both counts, and if every song fails it asks for a
    // retry; an empty list has no failures, so it reports 0 favorited.
    viewModel._queueNotice.value = when {
        failed == 0 -> "已收藏 $ok 首到 ${folderIds.size} 个收藏夹"
        ok == 0 -> "收藏失败,请稍后重试"
        else -> "成功 $ok 首,失败 $failed 首(网络波动可重试)"
    }
}
