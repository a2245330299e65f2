/*
 * Wraps the site's favourites web API for the signed-in account: it lists the user's own folders
 * and their contents, lists subscribed folders and followed seasons, checks which folders hold a
 * video, and creates, renames or deletes folders and adds or removes items. Reads run directly on
 * Dispatchers.IO. Writes go through write(), which holds one mutex, and through postForm(), which
 * attaches the csrf token. Both paths use the shared BiliHttp client and then decode the JSON,
 * throwing IOException for HTTP errors or a non-zero code. A successful modify clears the
 * short-lived checkFavorite cache.
 */
package dev.taltebex.data

import dev.taltebex.data.auth.AuthStore
import dev.taltebex.data.remote.FavFolder
import dev.taltebex.data.remote.FavFolderListResponse
import dev.taltebex.data.remote.FavResourceListResponse
import dev.taltebex.data.remote.FavWriteResponse
import dev.taltebex.data.remote.ViewResponse
import dev.taltebex.domain.Song
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * 用户收藏夹列表/内容、收藏状态检查、增删收藏（需登录）。
 */
class FavoriteRepository(private val auth: AuthStore) {
    /**
     * Responses carry more fields than the remote models declare, so unknown keys are skipped
     * instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /** 写操作互斥串行化 */
    private val writeMutex = Mutex()

    /** fav/check 缓存: (aid, 已收藏的收藏夹 id, 过期时间), 过期或本地写收藏时失效 */
    private var favCheckCache: Triple<Long, List<Long>, Long>? = null
    /**
     * Maps bvid to aid for fetchAid; every access is wrapped in synchronized(aidCache), and only
     * positive aids are ever stored.
     */
    private val aidCache = HashMap<String, Long>()

    data class Folder(
        val id: Long,
        val title: String,
        val cover: String?,
        val intro: String = "",
        val mediaCount: Int,
        val isPrivate: Boolean,
        /** 收藏夹所有者 mid */
        val ownerMid: Long,
        /** 收藏夹所有者名称 (来自 upper.name) */
        val ownerName: String?,
    )

    /** 「我追的合集」条目 */
    data class FollowedSeason(
        val mid: Long,
        val seasonId: Long,
        val title: String,
        val cover: String?,
        val total: Int,
    )

    /**
     * Only the session cookie is checked here; mid also needs dedeUserId, so a logged-in state
     * without it still throws on the first request.
     */
    fun isLoggedIn(): Boolean = auth.state.value.sessData != null

    /** 当前登录账号 mid, 未登录时抛出 */
    private val mid: Long
        get() = auth.state.value.dedeUserId?.toLongOrNull() ?: throw IOException("请先登录 B 站账号")

    /** 自己创建的收藏夹, 最多取 5 页 */
    suspend fun myFolders(): List<Folder> = withContext(Dispatchers.IO) {
        val out = mutableListOf<Folder>()
        // Paging stops at 5 pages of 20, so at most 100 folders are returned; it ends earlier when
        // data is null or hasMore is false.
        for (pn in 1..5) {
            val body = get("$api/x/v3/fav/folder/created/list?up_mid=${mid}&type=2&pn=$pn&ps=20")
            val resp = json.decodeFromString<FavFolderListResponse>(body)
            // A non-zero code aborts the whole listing, and pages already collected are discarded.
            if (resp.code != 0) throw IOException("收藏夹接口 code=${resp.code}")
            val data = resp.data ?: break
            out += data.list.map {
                Folder(
                    id = it.id,
                    title = it.title,
                    cover = it.cover?.fixProtocol(),
                    intro = it.intro,
                    mediaCount = it.mediaCount,
                    isPrivate = it.attr != 0,
                    ownerMid = it.mid,
                    ownerName = it.upper?.name,
                )
            }
            if (!data.hasMore) break
        }
        out
    }

    /** 订阅的收藏夹(不含合集) */
    suspend fun subscribedFolders(): List<Folder> = withContext(Dispatchers.IO) {
        // Subscribed folders and followed seasons come from the same collected list and are split
        // by type 21; each call fetches that list again.
        collectedItems().filter { it.type != TYPE_SEASON }.map { it.toFolder() }
    }

    /** 「我追的合集」: type=21 为订阅的合集(/season/unfav 取消); mid 为 0 时取 upper.mid */
    suspend fun followedSeasons(): List<FollowedSeason> = withContext(Dispatchers.IO) {
        collectedItems().filter { it.type == TYPE_SEASON }.map {
            // An entry with mid 0 falls back to upper.mid, and to 0 if upper is also absent.
            FollowedSeason(
                mid = if (it.mid > 0) it.mid else (it.upper?.mid ?: 0L),
                seasonId = it.id,
                title = it.title,
                cover = it.cover?.fixProtocol(),
                total = it.mediaCount,
            )
        }
    }

    /**
     * Collected list with the same paging rules as myFolders (max 5 × 20 items), without filtering
     * by type.
     */
    private suspend fun collectedItems(): List<FavFolder> {
        val out = mutableListOf<FavFolder>()
        for (pn in 1..5) {
            val body = get("$api/x/v3/fav/folder/collected/list?up_mid=${mid}&pn=$pn&ps=20&platform=web")
            val resp = json.decodeFromString<FavFolderListResponse>(body)
            if (resp.code != 0) throw IOException("收藏夹接口 code=${resp.code}")
            val data = resp.data ?: break
            out += data.list
            if (!data.hasMore) break
        }
        return out
    }

    /**
     * intro is not mapped here, so subscribed folders keep the default empty intro.
     */
    private fun FavFolder.toFolder() = Folder(
        id = id, title = title, cover = cover?.fixProtocol(),
        mediaCount = mediaCount, isPrivate = attr != 0,
        ownerMid = mid, ownerName = upper?.name,
    )

    /** 取消订阅合集(type=21) */
    suspend fun unfavSeason(seasonId: Long) = write {
        // Runs under the write mutex; postForm adds csrf alongside season_id.
        val body = postForm(
            "$api/x/v3/fav/season/unfav",
            "season_id" to seasonId.toString(),
            "platform" to "web",
        )
        val resp = json.decodeFromString<FavWriteResponse>(body)
        if (resp.code != 0) throw IOException("取消订阅失败 code=${resp.code} ${resp.message}")
    }

    data class FolderContents(val songs: List<Song>, val hasMore: Boolean, val intro: String = "")

    suspend fun folderContents(folderId: Long, page: Int = 1): FolderContents = withContext(Dispatchers.IO) {
        /**
         * The URL builder percent-encodes the parameters; keyword is sent empty.
         */
        val url = "$api/x/v3/fav/resource/list".toHttpUrl().newBuilder()
            .addQueryParameter("media_id", folderId.toString())
            .addQueryParameter("pn", page.toString())
            .addQueryParameter("ps", "20")
            .addQueryParameter("keyword", "")
            .build().toString()
        val body = get(url)
        val resp = json.decodeFromString<FavResourceListResponse>(body)
        if (resp.code != 0) throw IOException("收藏夹内容 code=${resp.code}")
        val data = resp.data
        /**
         * Entries with a blank bvid are dropped, and a null data block yields an empty list with
         * hasMore false.
         */
        FolderContents(
            songs = data?.medias.orEmpty()
                .filter { it.bvid.isNotBlank() }
                .map { m ->
                    Song(
                        bvid = m.bvid,
                        aid = m.id,
                        title = m.title,
                        artist = m.upper.name,
                        coverUrl = m.cover.fixProtocol(),
                        durationSec = m.duration,
                    )
                },
            hasMore = data?.has_more ?: false,
            intro = data?.info?.intro ?: "",
        )
    }

    /**
     * 查询某视频已被收入用户创建的哪些收藏夹(fav_state == 1 即已收藏)。type=2 为视频.
     */
    suspend fun checkFavorite(aid: Long): List<Long> = withContext(Dispatchers.IO) {
        // The cache is hit only for the same aid before expiry; e.g. stored at t=1000 ms, it
        // serves calls until t=31000 ms, and any other aid replaces it.
        favCheckCache?.takeIf { it.first == aid && it.third > System.currentTimeMillis() }
            ?.let { return@withContext it.second }
        val url = "$api/x/v3/fav/folder/created/list-all?up_mid=${mid}&type=2&rid=$aid&biz_type=2"
        val body = get(url)
        // Only folders whose favState is 1 are kept, and just their ids are returned.
        val list = json.decodeFromString<FavFolderListResponse>(body).data?.list.orEmpty()
            .filter { it.favState == 1 }
            .map { it.id }
        // The result is cached even when empty, so "not favourited" is also reused until the TTL
        // ends or invalidateFavCheck runs.
        favCheckCache = Triple(aid, list, System.currentTimeMillis() + FAV_CHECK_TTL_MS)
        list
    }

    /**
     * Public so callers can force the next checkFavorite to hit the network.
     */
    fun invalidateFavCheck() { favCheckCache = null }

    /** 通过 bvid 获取 aid（用于收藏/取消）*/
    suspend fun fetchAid(bvid: String): Long = withContext(Dispatchers.IO) {
        // A cached aid is returned without any request.
        synchronized(aidCache) { aidCache[bvid] }?.let { return@withContext it }
        // Any failure, whether network, HTTP or decode, becomes 0 instead of throwing, so callers
        // must treat 0 as "unknown".
        val aid = runCatching {
            val body = get("$api/x/web-interface/view?bvid=$bvid")
            json.decodeFromString<ViewResponse>(body).data?.aid ?: 0L
        }.getOrDefault(0L)
        // Zero results are not cached, so a failed lookup is retried on the next call.
        if (aid > 0) synchronized(aidCache) { aidCache[bvid] = aid }
        aid
    }

    /** 创建收藏夹，返回新收藏夹 id */
    suspend fun createFolder(title: String, intro: String = "", isPrivate: Boolean = false): Long = write {
        // The privilege field is sent as "1" for private and "0" for public.
        val body = postForm(
            "$api/x/v3/fav/folder/add",
            "title" to title,
            "intro" to intro,
            "privilege" to if (isPrivate) "1" else "0",
        )
        val resp = json.decodeFromString<FavWriteResponse>(body)
        if (resp.code != 0) throw IOException("创建失败 code=${resp.code} ${resp.message}")
        // The id is read from the primitive's content, so it can be a JSON number or a numeric
        // string; a missing or non-numeric id gives 0.
        val data = resp.data as? JsonObject
        (data?.get("id") as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
    }

    /** 重命名收藏夹 */
    suspend fun renameFolder(folderId: Long, title: String) = write {
        // This request sends an empty intro along with the new title.
        val body = postForm(
            "$api/x/v3/fav/folder/update?ruaming=0",
            "pubid" to folderId.toString(),
            "title" to title,
            "intro" to "",
        )
        val resp = json.decodeFromString<FavWriteResponse>(body)
        if (resp.code != 0) throw IOException("重命名失败 code=${resp.code}")
    }

    /** 删除收藏夹 */
    suspend fun deleteFolder(folderId: Long) = write {
        val body = postForm("$api/x/v3/fav/folder/del", "pubid" to folderId.toString())
        val resp = json.decodeFromString<FavWriteResponse>(body)
        if (resp.code != 0) throw IOException("删除失败 code=${resp.code}")
    }

    /** 一次提交要加入和移出的收藏夹 (add_media_ids / del_media_ids) */
    suspend fun modify(aid: Long, addIds: String? = null, delIds: String? = null) = write {
        // addIds and delIds are passed through as the comma-separated style id lists the endpoint
        // expects; null or an empty string means nothing to add or remove.
        val body = postForm(
            "$api/x/v3/fav/resource/deal",
            "rid" to aid.toString(),
            "type" to "2",
            "add_media_ids" to addIds.orEmpty(),
            "del_media_ids" to delIds.orEmpty(),
        )
        val resp = json.decodeFromString<FavWriteResponse>(body)
        if (resp.code != 0) throw IOException("收藏操作失败 code=${resp.code} ${resp.message}")
        // 写成功 → 失效状态缓存, 让下一次 checkFavorite 直接拉远端真值
        invalidateFavCheck()
    }

    /** 把一个视频加入(add)或移出某个收藏夹 */
    suspend fun setFavorite(aid: Long, folderId: Long, add: Boolean) =
        if (add) modify(aid, addIds = folderId.toString()) else modify(aid, delIds = folderId.toString())

    /** 写操作串行化, 在 IO 线程执行 */
    private suspend fun <T> write(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        // Only writes share this mutex, so reads such as checkFavorite can still run during a
        // write.
        writeMutex.withLock { block() }
    }


    private fun get(url: String): String {
        val request = Request.Builder().url(url).header("Referer", "$api/").get().build()
        // execute() blocks, which is why every public caller first switches to Dispatchers.IO; use
        // closes the response in all cases.
        BiliHttp.client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            return resp.body?.string() ?: throw IOException("空响应")
        }
    }

    private fun postForm(url: String, vararg fields: Pair<String, String>): String {
        // A missing bili_jct fails before any request is sent.
        val csrf = auth.state.value.biliJct ?: throw IOException("缺少 bili_jct,请重新登录")
        val form = FormBody.Builder().add("csrf", csrf)
        fields.forEach { (k, v) -> form.add(k, v) }
        val request = Request.Builder().url(url)
            .header("Referer", "$api/")
            .header("Origin", "https://www.bilibili.com")
            .post(form.build()).build()
        BiliHttp.client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            return resp.body?.string() ?: throw IOException("空响应")
        }
    }

    private companion object {
        const val api = "https://api.bilibili.com"
        /**
         * Collected-list type code that marks followed seasons rather than subscribed folders.
         */
        const val TYPE_SEASON = 21   // 合集
        /** fav/check 结果本地缓存时长: 减少反复打接口, 写成功会立即失效 */
        const val FAV_CHECK_TTL_MS = 30_000L
    }
}
