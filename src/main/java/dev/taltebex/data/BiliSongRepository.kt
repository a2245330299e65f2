/*
 * Implements the song repository on top of the site's web JSON APIs. Each suspend entry point
 * moves to Dispatchers.IO and calls a blocking helper, which builds a URL, fetches the text
 * through getJson, decodes it with the shared lenient Json and maps the items to Song. Most paths
 * first call ensureBuvid, which fills BiliHttp.buvid3 and buvid4 from finger/spi only while buvid3
 * is still null. Playback goes from view (for the cid) to playurl, either plain or wbi-signed, and
 * then to pickStream, which reads the quality setting from SettingsStore. Failures are thrown as
 * IOException, except where runCatching turns them into null or an empty list.
 */
package dev.taltebex.data

import dev.taltebex.data.remote.AudioStream
import dev.taltebex.data.remote.Dash
import dev.taltebex.data.remote.HistoryItem
import dev.taltebex.data.remote.HistoryResponse
import dev.taltebex.data.remote.NavResponse
import dev.taltebex.data.remote.PlayUrlResponse
import dev.taltebex.data.remote.RankItem
import dev.taltebex.data.remote.RankResponse
import dev.taltebex.data.remote.RcmdResponse
import dev.taltebex.data.remote.RelatedResponse
import dev.taltebex.data.remote.SearchData
import dev.taltebex.data.remote.SearchItem
import dev.taltebex.data.remote.SearchResponse
import dev.taltebex.data.remote.SearchSuggestResponse
import dev.taltebex.data.remote.SpiResponse
import dev.taltebex.data.remote.VideoItem
import dev.taltebex.data.remote.VideoListResponse
import dev.taltebex.data.remote.VideoStream
import dev.taltebex.data.remote.ViewResponse
import dev.taltebex.data.remote.WbiSign
import dev.taltebex.domain.NotLoggedInException
import dev.taltebex.domain.PagedResult
import dev.taltebex.domain.Song
import dev.taltebex.domain.SongRepository
import dev.taltebex.domain.formatClock
import dev.taltebex.ui.settings.SettingsStore

import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * There is a single instance, so the cached wbi key below is shared by every caller in the
 * process.
 */
object BiliSongRepository : SongRepository {

    /**
     * Relative API paths are built on this base; the suggest and b23.tv lookups write their other
     * hosts out in full.
     */
    private const val baseUrl = "https://api.bilibili.com"

    /** wbi 混合密钥缓存及其获取时间。 */
    @Volatile private var wbiMixinKey: String? = null
    @Volatile private var wbiMixinKeyAtMs: Long = 0L

    /**
     * ignoreUnknownKeys lets each DTO declare only the fields it reads, and isLenient accepts
     * loosely formatted JSON. Every decode in this object reuses this one instance.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /* ---------- 1. 搜索(旧版通用搜索 search/type,每条已含 duration) ---------- */

    override suspend fun search(keyword: String, page: Int): PagedResult<Song> =
        withContext(Dispatchers.IO) {
            // searchBlocking throws when data is missing, so an empty page here only comes from an
            // empty result list.
            val data = searchBlocking(keyword, page)
            // Items with a blank bvid are dropped, because every later lookup (view, playurl) is
            // keyed on bvid.
            val songs = data.result.filter { it.bvid.isNotBlank() }.map { it.toSong() }
            // hasMore stays true while page < numPages. For example, page 3 of numPages 3 gives
            // false.
            PagedResult(songs, page, page < data.numPages)
        }

    /**
     * 链接直达:粘贴的文本里提取 BV → view 拿标题(av 先转 bvid;b23.tv 短链就地跟重定向)。
     * 仅匹配分享文本里**真有**的信息;认不出返回 null。
     */
    override suspend fun resolveDirect(query: String): Song? = withContext(Dispatchers.IO) {
        // This matches "BV" followed by exactly ten letters or digits, and the first match in the
        // text wins.
        val bvid = Regex("BV[0-9A-Za-z]{10}").find(query)?.value
            ?: run {
                // This is only tried when no BV id was found. If the av lookup fails, it yields
                // null, and the chain goes on to the short-link check.
                Regex("av(\\d+)", RegexOption.IGNORE_CASE).find(query)
                    ?.groupValues?.get(1)?.let { avToBvidBlocking(it) }
            }
            // 文本里没有 BV/av 时,尝试跟 b23.tv 短链取最终 URL 再抠 BV/av
            ?: if (query.contains("b23.tv", ignoreCase = true)) resolveB23ShortLink(query) else null
        // Any failure of the view lookup, including missing data, becomes null, so callers treat
        // the query as "not a direct link".
        bvid?.let { runCatching { viewToSongBlocking(it) }.getOrNull() }
    }

    /**
     * 跟 `b23.tv` 短链的重定向取最终 URL,再抠 BV(或 av 转 bvid)。
     * 命中返回 bvid,失败返回 null。
     */
    private fun resolveB23ShortLink(query: String): String? = runCatching {
        val raw = Regex("https?://b23\\.tv/\\S+").find(query)?.value
            ?: "https://b23.tv/" + query.substringAfter("b23.tv/").trim().trimEnd('/', ',')
        // This request carries a browser User-Agent plus a Referer, while getJson sends only the
        // Referer.
        val req = okhttp3.Request.Builder().url(raw)
            .header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .header("Referer", "https://www.bilibili.com").get().build()
        // r.request is the last request the call made, so after any followed redirects `final` is
        // the landing address that gets searched for BV or av.
        BiliHttp.client.newCall(req).execute().use { r ->
            val final = r.request.url.toString()
            Regex("BV[0-9A-Za-z]{10}").find(final)?.value
                ?: Regex("av(\\d+)", RegexOption.IGNORE_CASE).find(final)
                    ?.groupValues?.get(1)?.let { avToBvidBlocking(it) }
        }
    }.getOrElse { null }

    /* ---------- 1b. 搜索建议 + 热搜 ---------- */

    /** 输入建议词 —— s.search.bilibili.com/main/suggest。空词/异常静默返回 []。 */
    override suspend fun suggest(keyword: String): List<String> = withContext(Dispatchers.IO) {
        // A blank keyword returns at once, with no network call.
        if (keyword.isBlank()) return@withContext emptyList()
        runCatching {
            // The trimmed keyword is form-encoded with UTF-8, so spaces become '+'.
            val url = "https://s.search.bilibili.com/main/suggest?main_ver=v1&term=" +
                URLEncoder.encode(keyword.trim(), "UTF-8")
            val resp = json.decodeFromString(
                SearchSuggestResponse.serializer(), getJson(url, "https://www.bilibili.com")
            )
            // A missing result or tag list gives an empty list, and blank suggestion values are
            // removed.
            resp.result?.tag?.map { it.value }?.filter { it.isNotBlank() } ?: emptyList()
        }.getOrElse { emptyList() }
    }

    /** 「热门搜索」词 —— 取音乐综合榜第一页前 [limit] 个非空、去重的标题。失败返回 []。 */
    suspend fun hotMusicKeywords(limit: Int = 10): List<String> = withContext(Dispatchers.IO) {
        runCatching {
            // This reuses ranking page 1. distinct runs before take, so fewer than limit titles
            // come back when the page has few unique ones; for example, limit 10 with 7 unique
            // titles gives 7.
            rankingBlocking(pageNum = 1)
                .map { it.title }.filter { it.isNotBlank() }.distinct().take(limit)
        }.getOrElse { emptyList() }
    }

    /** av → bvid —— web-interface/view?aid=，失败返回 null。 */
    private fun avToBvidBlocking(av: String): String? = runCatching {
        // `av` is the digit string captured by the av regex in resolveDirect or
        // resolveB23ShortLink.
        val resp = json.decodeFromString(
            ViewResponse.serializer(),
            getJson("$baseUrl/x/web-interface/view?aid=$av", "https://www.bilibili.com")
        )
        // The result is null when data is absent, and runCatching also turns HTTP and decoding
        // errors into null.
        resp.data?.bvid
    }.getOrNull()

    /** bvid → [Song]：复用 web-interface view 取 标题/作者/封面/时长，不取 cid(播放路径 viewCid 单取) */
    private fun viewToSongBlocking(bvid: String): Song {
        // The Referer is the video's own page, as in viewCidBlocking.
        val resp = json.decodeFromString(
            ViewResponse.serializer(),
            getJson("$baseUrl/x/web-interface/view?bvid=$bvid", "https://www.bilibili.com/video/$bvid")
        )
        // Missing data throws here; resolveDirect's runCatching turns this into a null result.
        val d = resp.data ?: throw IOException("view 空")
        // The requested bvid is kept when the response's bvid is blank, and author is empty when
        // owner is missing.
        return Song(
            bvid = d.bvid.ifBlank { bvid },
            aid = d.aid,
            title = d.title,
            artist = d.owner?.name ?: "",
            coverUrl = d.pic.fixProtocol(),
            durationSec = d.duration,
        )
    }

    /* ---------- 2. 排行榜 / 推荐 / 热门 ---------- */

    override suspend fun getRanking(): List<Song> = withContext(Dispatchers.IO) {
        // This is the same as getRankingPage(1).
        rankingBlocking(pageNum = 1)
    }

    /** 按页取音乐综合榜。 */
    override suspend fun getRankingPage(page: Int): List<Song> = withContext(Dispatchers.IO) {
        rankingBlocking(pageNum = page)
    }

    /** 主页推荐 feed（x/web-interface/wbi/index/top/feed/rcmd），先确保有 buvid。 */
    override suspend fun getRecommend(): List<Song> = withContext(Dispatchers.IO) {
        // The buvid values must be filled before the feed request is sent.
        ensureBuvid()
        val body = getJson(
            "$baseUrl/x/web-interface/wbi/index/top/feed/rcmd?ps=20&fresh_type=4",
            referer = "https://www.bilibili.com",
        )
        val resp = json.decodeFromString(RcmdResponse.serializer(), body)
        // A missing data object or item list gives an empty list, and items the conversion rejects
        // are skipped.
        resp.data?.item.orEmpty().mapNotNull { it.toSong() }
    }

    /**
     * Popular videos are fetched 20 per page, starting from `page`.
     */
    override suspend fun getPopular(page: Int): PagedResult<Song> = withContext(Dispatchers.IO) {
        ensureBuvid()
        val url = "$baseUrl/x/web-interface/popular".toHttpUrl().newBuilder()
            .addQueryParameter("pn", page.toString())
            .addQueryParameter("ps", "20")
            .build()
        val body = getJson(url.toString(), referer = "https://www.bilibili.com")
        val resp = json.decodeFromString(VideoListResponse.serializer(), body)
        val data = resp.data
        // hasMore is true only when noMore is explicitly false, so a missing data object counts as
        // the last page.
        PagedResult(data?.list.orEmpty().mapNotNull { it.toSong() }, page, data?.noMore == false)
    }

    /** 相关推荐：x/web-interface/archive/related?bvid=X。 */
    suspend fun getRelated(bvid: String): List<Song> = withContext(Dispatchers.IO) {
        ensureBuvid()
        // runCatching covers both the request and the decode, so any failure yields an empty list.
        runCatching {
            val resp = json.decodeFromString(
                RelatedResponse.serializer(),
                getJson("$baseUrl/x/web-interface/archive/related?bvid=$bvid",
                    referer = "https://www.bilibili.com/video/$bvid")
            )
            resp.data.mapNotNull { it.toSong() }
        }.getOrElse { emptyList() }    // 失败返回空列表,不抛
    }

    override suspend fun related(bvid: String, title: String): List<Song> = getRelated(bvid)

    /** 音乐区全站榜：x/web-interface/ranking/v2?rid=3&type=all。 */
    override suspend fun getMusicRanking(): List<Song> = withContext(Dispatchers.IO) {
        ensureBuvid()
        // The Referer points at the music section page.
        val body = getJson("$baseUrl/x/web-interface/ranking/v2?rid=3&type=all",
            referer = "https://www.bilibili.com/v/music/")
        val resp = json.decodeFromString(VideoListResponse.serializer(), body)
        resp.data?.list.orEmpty().mapNotNull { it.toSong() }
    }

    /**
     * Unlike the other feeds, this does not call ensureBuvid, and it checks the response code
     * before reading data.
     */
    override suspend fun getHistory(): List<Song> = withContext(Dispatchers.IO) {
        val body = getJson(
            "$baseUrl/x/web-interface/history/cursor?ps=30&max=0&view_at=0",
            referer = "https://www.bilibili.com/account/history",
        )
        val resp = json.decodeFromString(HistoryResponse.serializer(), body)
        // Code -101 maps to NotLoggedInException so callers can tell it apart from other errors,
        // which become IOException with the code and message.
        if (resp.code == -101) throw NotLoggedInException()
        if (resp.code != 0) throw IOException("历史记录错误 ${resp.code}: ${resp.message}")
        resp.data?.list.orEmpty().mapNotNull { it.toHistorySong() }
    }

    /**
     * A blank bvid gives null, and a title that is blank after em-tag stripping is replaced by a
     * fixed placeholder. cid is left null because the playback path resolves it through
     * viewCidBlocking.
     */
    private fun VideoItem.toSong(): Song? {
        if (bvid.isBlank()) return null
        return Song(
            bvid = bvid,
            cid = null,
            aid = aid,
            title = title.stripEmTags().ifBlank { "未知曲目" },
            artist = owner?.name ?: "",
            coverUrl = pic.fixProtocol(),
            durationSec = duration,
        )
    }

    /** 历史项 → [Song]：进度(秒)在 1 与时长之间时记下断点位置和「听到」提示。
     *  bvid 缺失返回 null。 */
    private fun HistoryItem.toHistorySong(): Song? {
        // The bvid comes from the nested history object; a missing object gives an empty string,
        // and so null.
        val bvid = history?.bvid.orEmpty()
        if (bvid.isBlank()) return null
        // Negative progress is clamped to 0, which then counts as invalid.
        val p = progress.coerceAtLeast(0)
        // With progress 95 and duration 240, the point is valid: lastPositionMs is 95000 and the
        // label uses formatClock(95000). Progress 0, or any value at or past the duration, gives
        // no resume point.
        val valid = p >= 1 && p < duration
        return Song(
            bvid = bvid,
            cid = null,
            aid = 0L,
            title = title.stripEmTags().ifBlank { "未知曲目" },
            artist = authorName,
            coverUrl = cover.fixProtocol(),
            durationSec = duration,
            resumePositionMs = if (valid) p * 1000L else 0L,
            progressHint = if (valid) "听到 ${(p * 1000L).formatClock()}" else null,
        )
    }

    /**
     * 取可播音频直链（阻塞）：[audioUrlsBlocking] 的第一条。
     * 无可用直链时抛 IOException。
     */
    fun audioUrlBlocking(bvid: String): String = audioUrlsBlocking(bvid).first()

    /**
     * 同 [audioUrlBlocking] 但返回完整候补链(dash baseUrl 优先，backupUrl 垫后)。
     * 一次 view+playurl 拿齐。
     */
    fun audioUrlsBlocking(bvid: String): List<String> {
        // This makes two requests in order: view for the cid, then playurl for the chosen stream.
        val s = playUrlBlocking(bvid, viewCidBlocking(bvid))
        val urls = mutableListOf<String>()
        // The order is the primary URL first, then the backups, skipping blanks and any URL
        // already in the list.
        if (s.baseUrl.isNotBlank()) urls += s.baseUrl
        s.backupUrl.filter { it.isNotBlank() }.forEach { if (it !in urls) urls += it }
        // This only throws when both baseUrl and every backup are blank.
        if (urls.isEmpty()) throw IOException("无可用音频直链")
        return urls
    }

    /** 取视频 cid。 */
    fun viewCidBlocking(bvid: String): Long {
        val view = json.decodeFromString(
            ViewResponse.serializer(),
            getJson(
                "$baseUrl/x/web-interface/view?bvid=$bvid",
                referer = "https://www.bilibili.com/video/$bvid",
            )
        )
        val data = view.data ?: throw IOException("view 返回空数据")
        // The top-level cid is used when it is positive; a null or non-positive value falls back
        // to the first page's cid.
        data.cid?.takeIf { it > 0 }?.let { return it }   // 顶层 cid 无效时退 pages[0]
        // With no pages at all, an IOException is thrown.
        return data.pages.firstOrNull()?.cid ?: throw IOException("无法获取 cid")
    }

    /** 视频所有「编码×清晰度」直链，按优先级排好：
     *  清晰度高的在前、同档 avc 在前、再按码率高在前；每条 baseUrl 后跟其 backupUrl。 */
    fun videoUrlsBlocking(bvid: String, cid: Long): List<String> {
        // The query matches the plain request in playUrlBlocking, but every video stream is kept
        // instead of one audio stream being picked.
        val play = json.decodeFromString(
            PlayUrlResponse.serializer(),
            getJson(
                "$baseUrl/x/player/playurl".toHttpUrl().newBuilder()
                    .addQueryParameter("bvid", bvid).addQueryParameter("cid", cid.toString())
                    .addQueryParameter("fnval", "4048").addQueryParameter("fnver", "0")
                    .addQueryParameter("fourk", "1").addQueryParameter("platform", "pc")
                    .build().toString(),
                referer = "https://www.bilibili.com/video/$bvid",
            )
        )
        if (play.code != 0) throw IOException("playurl 错误 ${play.code}: ${play.message}")
        // Streams with a blank baseUrl are discarded before grouping.
        val videos = play.data?.dash?.video.orEmpty().filter { it.baseUrl.isNotBlank() }
        // For example, with ids 80 and 64, group 80 comes first. Inside it, an avc stream at 2000
        // comes before an hevc stream at 3000, even though its bandwidth is lower.
        val urls = mutableListOf<String>()
        // 按清晰度(id)高→低分组;组内 AVC(avc*)在前、同编码比特率高在前
        videos.groupBy { it.id }.toSortedMap(compareByDescending { it })
            .forEach { (_, group) ->
                group.sortedWith(
                    compareByDescending<VideoStream> { it.codecs.startsWith("avc") }
                        .thenByDescending { it.bandwidth }
                ).forEach { s ->
                    urls += s.baseUrl
                    // Backups are checked against the whole list so far, so a URL already added by
                    // an earlier stream is not repeated.
                    s.backupUrl.filter { it.isNotBlank() }.forEach { if (it !in urls) urls += it }
                }
            }
        // Reaching this point means the dash data had no usable video stream.
        if (urls.isEmpty()) throw IOException("无可用视频流")
        return urls
    }

    /** 自动挑 dash 流：按 [SettingsStore] 的音质取对应档，无则降级；
     *  LOSSLESS 优先 flac，其次杜比。 */
    private fun pickStream(dash: Dash): AudioStream {
        // flac is kept only when its baseUrl is non-blank.
        val flac = dash.flac?.audio?.takeIf { it.baseUrl.isNotBlank() }
        // Only the highest-bandwidth Dolby entry is considered; if its baseUrl is blank, dolby is
        // null and the other entries are not tried.
        val dolby = dash.dolby?.audio?.maxByOrNull { it.bandwidth }?.takeIf { it.baseUrl.isNotBlank() }
        val audio = dash.audio.filter { it.baseUrl.isNotBlank() }
        // This is checked before flac or dolby are used, so an empty regular audio list throws
        // even when flac exists.
        if (audio.isEmpty()) throw IOException("无可用音频流(可能需要大会员)")
        // audio is non-empty at this point, so maxByOrNull returns a value.
        val best = audio.maxByOrNull { it.bandwidth }!!
        // The quality setting is read at call time, so a change takes effect on the next URL
        // fetch.
        return when (val quality = SettingsStore.state.value.quality) {
            SettingsStore.Quality.LOSSLESS -> flac ?: dolby ?: best
            else -> {
                // An exact id match wins; otherwise the highest id not above the target is taken,
                // else the best-bandwidth stream. For example, with ids 1, 3 and 5 and target 4,
                // the pick is 3; with target 0, it is the best stream.
                val target = quality.id
                audio.firstOrNull { it.id == target }
                    ?: audio.filter { it.id <= target }.maxByOrNull { it.id }
                    ?: best
            }
        }
    }

    /** 大会员且音质选无损时先试 wbi playurl；否则(及 wbi 请求失败兜底)走普通 player/playurl。
     *  两者都返回 dash AudioStream,共用 [pickStream] 选档。 */
    fun playUrlBlocking(bvid: String, cid: Long): AudioStream {
        // The wbi path is only tried for VIP accounts that chose LOSSLESS.
        if (BiliHttp.vipAccount && SettingsStore.state.value.quality == SettingsStore.Quality.LOSSLESS) {
            // A wbi failure of any kind is swallowed, and control falls through to the plain
            // request.
            runCatching { wbiPlayUrlBlocking(bvid, cid) }.getOrNull()?.let { return it }
        }
        val play = json.decodeFromString(
            PlayUrlResponse.serializer(),
            getJson(
                "$baseUrl/x/player/playurl".toHttpUrl().newBuilder()
                    .addQueryParameter("bvid", bvid)
                    .addQueryParameter("cid", cid.toString())
                    .addQueryParameter("fnval", "4048")
                    .addQueryParameter("fnver", "0")
                    .addQueryParameter("fourk", "1")
                    .addQueryParameter("platform", "pc")
                    .build().toString(),
                referer = "https://www.bilibili.com/video/$bvid",
            )
        )
        // A non-zero API code throws before the dash data is read.
        if (play.code != 0) throw IOException("playurl 错误 ${play.code}: ${play.message}")
        return play.data?.dash?.let { pickStream(it) }
            ?: throw IOException("无可用音频流(可能需要大会员)")
    }

    /** wbi 签名的 playurl。sign 由 [WbiSign] 算出，密钥来自 nav。 */
    private fun wbiPlayUrlBlocking(bvid: String, cid: Long): AudioStream {
        // A missing key throws, and playUrlBlocking catches this and falls back to the plain
        // request.
        val mixinKey = wbiMixinKeyBlocking() ?: throw IOException("wbi 密钥不可用")
        // The parameters are the same as the plain playurl request. Every entry of the returned
        // map is added as a query parameter, in the map's iteration order.
        val signed = WbiSign.encWbi(
            params = mapOf(
                "bvid" to bvid,
                "cid" to cid.toString(),
                "fnval" to "4048",
                "fnver" to "0",
                "fourk" to "1",
                "platform" to "pc",
            ),
            mixinKey = mixinKey,
        )
        val url = "$baseUrl/x/player/wbi/playurl".toHttpUrl().newBuilder()
            .apply { signed.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        val play = json.decodeFromString(
            PlayUrlResponse.serializer(),
            getJson(url.toString(), referer = "https://www.bilibili.com/video/$bvid"),
        )
        if (play.code != 0) throw IOException("wbi playurl 错误 ${play.code}: ${play.message}")
        return play.data?.dash?.let { pickStream(it) }
            ?: throw IOException("wbi playurl 无音频流")
    }

    /** WBI 混合密钥(经 nav 的 wbi_img 的 img/sub 文件名)，缓存 12h。 */
    private fun wbiMixinKeyBlocking(): String? {
        val now = System.currentTimeMillis()
        // The 12-hour window is 43,200,000 ms. A key younger than that is returned without a nav
        // request.
        wbiMixinKey?.let { if (now - wbiMixinKeyAtMs < 12 * 60 * 60_000L) return it }
        val nav = json.decodeFromString(
            NavResponse.serializer(),
            getJson("$baseUrl/x/web-interface/nav", referer = "https://www.bilibili.com"),
        )
        // When nav has no wbi_img, null is returned and nothing is cached, so the next call asks
        // nav again.
        val img = nav.data?.wbiImg ?: return null
        // The stem is the file name without path or extension; for example, "a/b/xyz.png" gives
        // "xyz".
        fun String.stem() = substringAfterLast('/').substringBefore('.')
        val imgKey = img.imgUrl?.stem()?.takeIf { it.isNotBlank() } ?: return null
        val subKey = img.subUrl?.stem()?.takeIf { it.isNotBlank() } ?: return null
        val mixin = WbiSign.getMixinKey(imgKey, subKey)
        // The key and its timestamp are stored only after both stems were found.
        wbiMixinKey = mixin
        wbiMixinKeyAtMs = now
        return mixin
    }

    /* ---------- 搜索网络 + DTO → Song ---------- */

    /**
     * 阻塞式搜索：`x/web-interface/search/type` 视频搜索，先确保有 buvid。
     */
    private fun searchBlocking(keyword: String, page: Int): SearchData {
        // The buvid values must be present before the search request is sent.
        ensureBuvid()
        val url = "$baseUrl/x/web-interface/search/type".toHttpUrl().newBuilder()
            .addQueryParameter("search_type", "video")
            .addQueryParameter("keyword", keyword)
            .addQueryParameter("page", page.toString())
            .addQueryParameter("page_size", "30")
            .addQueryParameter("platform", "pc")
            .build()
        val resp = json.decodeFromString(
            SearchResponse.serializer(),
            getJson(url.toString(), referer = "https://search.bilibili.com/")
        )
        // Only a missing data object is treated as an error here; the response code is not
        // checked.
        return resp.data ?: throw IOException("搜索返回空数据")
    }

    /**
     * There is no blank-bvid check here because search filters those items out before mapping. The
     * duration arrives as text and is converted by parseDuration.
     */
    private fun SearchItem.toSong(): Song {
        return Song(
            bvid = bvid,
            cid = null,
            aid = aid,
            title = title.stripEmTags(),     // 搜索 title 含 <em class="keyword"> 高亮,须剥标签
            artist = author,
            coverUrl = pic.fixProtocol(),
            durationSec = parseDuration(duration),
        )
    }

    /** 音乐综合榜核心(非 suspend)，[pageNum] 1 起。 */
    private fun rankingBlocking(pageNum: Int): List<Song> {
        // The ranking request also depends on the buvid values being filled first.
        ensureBuvid()
        val ranking = json.decodeFromString(
            RankResponse.serializer(),
            getJson(
                "$baseUrl/x/centralization/interface/music/comprehensive/web/rank?pn=$pageNum",
                referer = "https://music.bilibili.com/pc/music-center",
            )
        )
        // Items with a blank bvid come back as null and are skipped.
        return ranking.data?.list.orEmpty().mapNotNull { it.toSong() }
    }

    /**
     * cid and aid arrive as strings: a non-numeric cid becomes null and a non-numeric aid becomes
     * 0. Duration is 0 when related_archive is missing.
     */
    private fun RankItem.toSong(): Song? {
        if (bvid.isBlank()) return null
        return Song(
            bvid = bvid,
            cid = cid.toLongOrNull(),
            aid = aid.toLongOrNull() ?: 0L,
            title = musicTitle.ifBlank { "未知曲目" },
            artist = author,
            coverUrl = cover.fixProtocol(),
            durationSec = related_archive?.duration ?: 0L,
        )
    }

    /**
     * 没有 buvid3 时从 finger/spi 取一对 buvid3/buvid4 存入 [BiliHttp]；取不到则不变。
     */
    private fun ensureBuvid() {
        // Once buvid3 is set, spi is never requested again.
        if (BiliHttp.buvid3 != null) return
        // The spi request carries no Referer. Null data leaves both fields unchanged, and HTTP
        // errors propagate as IOException to the calling method.
        val spi = json.decodeFromString(
            SpiResponse.serializer(),
            getJson("$baseUrl/x/frontend/finger/spi")
        ).data ?: return
        BiliHttp.buvid3 = spi.b3
        BiliHttp.buvid4 = spi.b4
    }

    /**
     * GET 请求并返回响应体文本，可选带 Referer。
     * 走 [BiliHttp.client]；状态码非 2xx 或响应体为空时抛 IOException。
     */
    private fun getJson(url: String, referer: String? = null): String {
        // The Referer header is only added when a value is given.
        val req = okhttp3.Request.Builder().url(url).apply {
            if (referer != null) header("Referer", referer)
        }.get().build()
        // `use` closes the response, and the body is read completely as a string before that
        // happens.
        BiliHttp.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            // A null body throws; an empty string is returned as is, and fails later in decoding.
            return resp.body?.string() ?: throw IOException("空响应体")
        }
    }
}
