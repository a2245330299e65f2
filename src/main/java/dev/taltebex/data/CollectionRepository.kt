/*
 * Turns a season (collection) link into an uploader id and a season id, then loads one page of
 * that season's videos as Song items from the Bilibili web API. page() resolves a missing mid with
 * an extra request and fetches the archive list. It attaches the uploader name, which is cached
 * per mid in upperNames so later pages skip that request. Every request goes through getJson,
 * which throws IOException on a non-2xx status or an empty body.
 */
package dev.taltebex.data

import dev.taltebex.data.remote.CardResponse
import dev.taltebex.data.remote.FavSeasonInfoResponse
import dev.taltebex.data.remote.SeasonArchivesResponse
import dev.taltebex.domain.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * B站合集(season)的链接解析与分页加载。
 */
object CollectionRepository {

    private const val baseUrl = "https://api.bilibili.com"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** 解析合集链接。合集 space.bilibili.com/{mid}/lists/{seasonId}?type=season ;系列 type=series 暂不支持。 */
    fun parse(text: String): Pair<Long, Long>? {
        // The series check runs before the match, so a series link throws instead of returning
        // null, even when it also contains a lists path.
        if (Regex("type=series").containsMatchIn(text)) {
            throw IOException("「系列」暂不支持,请用合集(type=season)链接")
        }
        // Returns null when no space path is present; ".../123/lists/456?type=season" yields (123,
        // 456).
        val m = Regex("space\\.bilibili\\.com/(\\d+)/lists/(\\d+)").find(text) ?: return null
        return m.groupValues[1].toLong() to m.groupValues[2].toLong()
    }

    data class Meta(val mid: Long, val seasonId: Long, val title: String, val cover: String?, val total: Int, val intro: String = "")
    data class Page(val meta: Meta?, val songs: List<Song>, val hasMore: Boolean)

    /** 拉单页合集投稿。 */
    suspend fun page(mid: Long, seasonId: Long, pageNum: Int, pageSize: Int = 20): Page = withContext(Dispatchers.IO) {
        /**
         * A mid of zero or less is treated as unknown and looked up from the season, which throws
         * if no author is found.
         */
        val id = if (mid > 0) mid else resolveUpperMid(seasonId)
        val body = getJson("$baseUrl/x/polymer/web-space/seasons_archives_list?mid=$id&season_id=$seasonId&page_num=$pageNum&page_size=$pageSize", referer = "https://space.bilibili.com/$id/")
        val resp = json.decodeFromString<SeasonArchivesResponse>(body)
        if (resp.code != 0) throw IOException("合集加载失败 ${resp.code}: ${resp.message}")
        val data = resp.data ?: throw IOException("合集不存在或已删除")
        val uploader = upperName(id)

        val meta = data.meta?.let {
            // Title falls back from title to name to a placeholder, and a blank value counts as
            // missing.
            Meta(id, seasonId, it.title?.takeIf { s -> s.isNotBlank() } ?: it.name?.takeIf { s -> s.isNotBlank() } ?: "未命名合集", it.cover.fixProtocol(), it.total, it.intro)
        }
        val songs = data.archives.mapNotNull { a ->
            if (a.bvid.isBlank()) return@mapNotNull null
            Song(bvid = a.bvid, cid = null, aid = a.aid, title = a.title.stripEmTags().ifBlank { "未知曲目" }, artist = uploader ?: "", coverUrl = a.pic.fixProtocol(), durationSec = a.duration)
        }
        /**
         * The page total is preferred over the meta total, and pageNum is treated as 1-based: with
         * total 45 and size 20, page 2 gives 40 < 45 so hasMore is true, while page 3 gives 60 so
         * it is false; with no total, hasMore is false.
         */
        val total = data.page?.total ?: data.meta?.total ?: 0
        Page(meta, songs, hasMore = total > pageNum * pageSize)
    }

    /** 从 seasonId 反查作者 mid。 */
    private suspend fun resolveUpperMid(seasonId: Long): Long {
        val body = getJson("$baseUrl/x/space/fav/season/list?season_id=$seasonId&pn=1&ps=1", referer = "https://www.bilibili.com")
        return json.decodeFromString<FavSeasonInfoResponse>(body).data?.info?.upper?.mid?.takeIf { it > 0 }
            ?: throw IOException("找不到合集作者(season_id=$seasonId)")
    }

    /**
     * A cache hit returns without a network call; a failure or blank name yields null and is not
     * cached, so the next call retries.
     */
    private suspend fun upperName(mid: Long): String? = upperNames[mid] ?: withContext(Dispatchers.IO) {
        runCatching {
            json.decodeFromString<CardResponse>(getJson("$baseUrl/x/web-interface/card?mid=$mid", referer = "https://www.bilibili.com"))
                .data?.name?.takeIf { it.isNotBlank() }
        }.getOrNull()?.also { upperNames[mid] = it }
    }

    private fun getJson(url: String, referer: String? = null): String {
        val req = Request.Builder().url(url).apply { referer?.let { header("Referer", it) } }.get().build()
        BiliHttp.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            return resp.body?.string() ?: throw IOException("空响应体")
        }
    }

    /**
     * Shared across all calls for the object's lifetime and never cleared.
     */
    private val upperNames = ConcurrentHashMap<Long, String>()
}
