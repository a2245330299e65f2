/*
 * Declares a suspend-based song source where only search and getRanking must be implemented, and
 * every other query defaults to an empty or null result.
 */
package dev.taltebex.domain

interface SongRepository {
    suspend fun search(keyword: String, page: Int = 1): PagedResult<Song>
    suspend fun getRanking(): List<Song>
    /**
     * By default this returns an empty page that echoes the requested page with hasMore false, so
     * callers stop paging at once.
     */
    suspend fun getPopular(page: Int = 1): PagedResult<Song> = PagedResult(emptyList(), page, false)
    /** 播放历史；默认返回空。 */
    suspend fun getHistory(): List<Song> = emptyList()
    /** 排行榜的一页。 */
    suspend fun getRankingPage(page: Int): List<Song> = emptyList()
    /** 音乐分区的热门。 */
    suspend fun getMusicRanking(): List<Song> = emptyList()
    /** 个性推荐。 */
    suspend fun getRecommend(): List<Song> = emptyList()
    /** 搜索联想建议。 */
    suspend fun suggest(keyword: String): List<String> = emptyList()
    /** 直链解析；无命中返回 null。 */
    suspend fun resolveDirect(query: String): Song? = null
    /** 与某首歌相关的推荐；默认返回空。 */
    suspend fun related(bvid: String, title: String): List<Song> = emptyList()
}
