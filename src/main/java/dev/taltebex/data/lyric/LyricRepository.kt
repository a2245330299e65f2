/*
 * Resolves timed lyrics for a video by bvid, trying NetEase search first, then LRCLIB, then the
 * video's own subtitle track, and keeps each result in an in-memory cache keyed by bvid. fetch is
 * the automatic path: it checks the cache, makes concurrent loads of the same bvid wait behind one
 * per-key mutex, and runs loadBlocking on the IO dispatcher. listCandidates and searchCandidates
 * instead gather every usable result so a caller can choose one. applyCandidate writes that choice
 * into the same cache that fetch and fetchCached read. Every request is a blocking OkHttp call,
 * and most lookups turn failures into empty lists.
 */
package dev.taltebex.data.lyric

import dev.taltebex.data.BiliHttp
import dev.taltebex.data.apiOverride
import dev.taltebex.data.remote.PlayerV2Response
import dev.taltebex.data.remote.SubtitleBody
import dev.taltebex.data.remote.ViewResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class LyricRepository {

    /**
     * ignoreUnknownKeys lets the small response classes below decode only the fields they declare,
     * and isLenient accepts loosely formatted JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // 按 bvid 缓存歌词
    private val cache = LyricCache()

    // -----------------------------------------------------------------------
    // In-flight dedup：防止同一首歌的并发请求
    // 第一个请求执行 HTTP，后到的等待同一个结果。
    // -----------------------------------------------------------------------
    private val inFlightGuard = Mutex()
    /**
     * Maps a bvid to the mutex of its current load. The plain map is only read or changed while
     * inFlightGuard is held.
     */
    private val inFlight = mutableMapOf<String, Mutex>()

    /**
     * Returns cached lines at once. Otherwise one caller per bvid loads from the network while the
     * others wait on the same mutex and then find the cache filled. An empty result is cached too,
     * so a song with no lyrics is not retried until applyCandidate overwrites it. A durationSec of
     * 0 turns off the duration filter in the lookups.
     */
    suspend fun fetch(bvid: String, title: String, artist: String, durationSec: Long = 0L): List<LyricLine> {
        // 1) 缓存命中（最快）
        cache[bvid]?.let { return it }

        // 2) in-flight dedup：防止并发请求同一首歌导致重复网络请求
        val mutex = inFlightGuard.withLock { inFlight.getOrPut(bvid) { Mutex() } }
        return mutex.withLock {
            try {
                // double-check 缓存；另一个持锁协程可能已写入
                cache[bvid] ?: withContext(Dispatchers.IO) {
                    loadBlocking(bvid, title, artist, durationSec)
                }.also { cache[bvid] = it }
            } finally {
                // The entry is dropped whether loading succeeded or threw, so the map holds only
                // bvids being loaded right now; later callers are served from the cache.
                inFlightGuard.withLock { inFlight.remove(bvid) }
            }
        }
    }

    /**
     * Collects candidates from the video context and from LRCLIB in parallel, drops those with no
     * lines and sorts the rest in ascending matchScore against the given title, artist and
     * duration. Nothing is cached here; the caller passes its choice to applyCandidate.
     */
    suspend fun listCandidates(
        bvid: String,
        title: String,
        artist: String,
        durationSec: Long = 0L,
    ): List<LyricCandidate> = withContext(Dispatchers.IO) {
        // coroutineScope makes both async branches children of this call. If one fails, the other
        // is cancelled, the failure surfaces at await, and the catch below turns it into an empty
        // list.
        coroutineScope {
            try {
                // The video's subtitle track becomes one candidate. When the player reports
                // background-music info, up to 8 NetEase hits for that title plus its singer (or
                // the caller's artist) each become a candidate as well.
                val bili = async {
                    runCatching { biliContext(bvid) }.getOrNull()?.let { ctx ->
                        buildList {
                            if (ctx.subtitleLines.isNotEmpty()) {
                                add(
                                    LyricCandidate(
                                        remoteId = "${bvid}:bilibili:0",
                                        source = "哔哩哔哩 · CC字幕",
                                        displayTitle = "$title / UP 主字幕",
                                        lines = ctx.subtitleLines,
                                        durationDeltaSec = 0L,
                                    )
                                )
                            }
                            ctx.bgmTitle?.let { bgmTitle ->
                                neteaseSearch("$bgmTitle ${ctx.bgmSinger ?: artist}".trim(), limit = 8)
                                    .forEach { song ->
                                        val lyric = neteaseLyric(song.id) ?: return@forEach
                                        // Only the original lyric text is used here; the
                                        // translation that neteaseLyric returns is ignored.
                                        val lines = parseLrc(lyric.first)
                                        if (lines.isEmpty()) return@forEach
                                        add(
                                            LyricCandidate(
                                                remoteId = "${bvid}:netease:${song.id}",
                                                source = "网易云 · LRC",
                                                displayTitle = listOfNotNull(song.name, song.artists?.joinToString(" / ") { it.name }).joinToString(" / "),
                                                durationDeltaSec = song.duration / 1000 - durationSec,
                                                lines = lines,
                                            )
                                        )
                                    }
                            }
                        }
                    } ?: emptyList()
                }
                val lrclib = async {
                    // A blank title skips LRCLIB entirely, so no query is made of the artist
                    // alone.
                    if (title.isBlank()) emptyList()
                    else {
                        val query = buildString {
                            append(title)
                            // Only the first comma-separated name is appended, e.g. artist "A, B"
                            // adds "A".
                            if (artist.isNotBlank()) append(' ').append(artist.substringBefore(","))
                        }
                        // Tracks without synced lyrics are skipped. The list index is part of the
                        // id because two results can share the same duration.
                        lrclibTracks(query).mapIndexedNotNull { index, track ->
                            val synced = track.syncedLyrics?.takeIf { it.isNotBlank() } ?: return@mapIndexedNotNull null
                            LyricCandidate(
                                remoteId = "${bvid}:lrclib:${track.duration.toLong()}:$index",
                                source = "LRCLIB · LRC",
                                displayTitle = "${track.trackName} / ${track.artistName}",
                                durationDeltaSec = track.duration.toLong() - durationSec,
                                lines = parseLrc(synced),
                            )
                        }
                    }
                }
                (bili.await() + lrclib.await())
                    .filter { it.lines.isNotEmpty() }
                    .sortedWith(
                        compareBy<LyricCandidate> { it.matchScore(title, artist, durationSec) }
                    )
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so a cancelled caller is not handed an empty list as if
                // the search had found nothing.
                throw ce
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * Overwrites the cache entry, so later fetch and fetchCached calls for this bvid return the
     * chosen lines without loading again.
     */
    fun applyCandidate(bvid: String, candidate: LyricCandidate): List<LyricLine> {
        cache[bvid] = candidate.lines
        return candidate.lines
    }

    /** 同步读缓存，按 bvid 查询当前是否有歌词。 */
    fun fetchCached(bvid: String): List<LyricLine>? = cache[bvid]

    /**
     * Called from fetch on the IO dispatcher and blocks on each request. The bilibili context is
     * fetched once and only feeds query building and the last fallback; if it fails, ctx is null
     * and both steps go on without it.
     */
    private fun loadBlocking(bvid: String, title: String, artist: String, durationSec: Long): List<LyricLine> {
        val ctx = runCatching { biliContext(bvid) }.getOrNull()

        // 策略 1：网易云
        val queries = buildQueries(title, artist, ctx?.bgmTitle, ctx?.bgmSinger)
        for (query in queries) {
            // Takes the first hit within 15 seconds of durationSec, e.g. a target of 200 accepts
            // songs of 185 to 215 seconds. With durationSec 0 or less the first hit is taken.
            val song = neteaseSearch(query).firstOrNull { durationSec <= 0 || abs(it.duration / 1000 - durationSec) <= 15 }
            if (song != null) {
                val lrc = neteaseLyric(song.id)
                if (lrc != null) {
                    val lines = parseLrc(lrc.first)
                    if (lines.isNotEmpty()) {
                        // A translation, when present, is combined with the lines by
                        // mergeTranslation. A query whose hit has no lyric or no parsed lines
                        // falls through to the next query.
                        return if (lrc.second != null) mergeTranslation(lines, parseLrc(lrc.second!!)) else lines
                    }
                }
            }
        }

        // 策略 2：LRCLIB（只用前 4 个查询）
        for (query in queries.take(4)) {
            // LRCLIB gets at most the first four queries, which are the highest-priority title and
            // artist pairings from buildQueries.
            val lines = lrclibSearch(query, durationSec)
            if (lines.isNotEmpty()) return lines
        }

        // 策略 3：B 站 CC 字幕兜底
        ctx?.subtitleLines?.takeIf { it.isNotEmpty() }?.let { return it }

        // fetch caches this empty list as the result for the bvid.
        return emptyList()
    }

    // -----------------------------------------------------------------------
    // B 站：CC 字幕 + BGM 信息
    // -----------------------------------------------------------------------

    internal data class BiliContext(
        val subtitleLines: List<LyricLine>,
        val bgmTitle: String?,
        val bgmSinger: String?,
    )

    /**
     * IOException from get and JSON decoding errors leave this method; both callers wrap it in
     * runCatching.
     */
    @Throws(IOException::class)
    internal fun biliContext(bvid: String): BiliContext {
        val viewBody = get("https://api.bilibili.com/x/web-interface/view?bvid=$bvid", "https://www.bilibili.com/video/$bvid", BiliHttp.client)
        val view = json.decodeFromString<ViewResponse>(viewBody).data
            ?: return BiliContext(emptyList(), null, null)
        /**
         * view.cid is used when it is positive, otherwise the first page's cid; with neither, an
         * empty context is returned instead of calling the player API.
         */
        val cid = view.cid.takeIf { it > 0 } ?: view.pages.firstOrNull()?.cid
            ?: return BiliContext(emptyList(), null, null)

        val playerBody = get("https://api.bilibili.com/x/player/v2?bvid=$bvid&cid=$cid", "https://www.bilibili.com/video/$bvid", BiliHttp.client)
        val player = json.decodeFromString<PlayerV2Response>(playerBody).data

        /**
         * Keeps tracks with a URL and sorts them so Chinese (language text containing "zh" or 中文)
         * ranks 0, English 1 and all others 2. sortedBy is stable, so ties keep the API order, and
         * the first track is fetched.
         */
        val subtitleLines = player?.subtitle?.subtitles.orEmpty()
            .filter { it.subtitleUrl.isNotBlank() }
            .sortedBy {
                val text = "${it.language} ${it.languageDoc}"
                when {
                    text.contains("zh") || text.contains("中文") -> 0
                    text.contains("en") -> 1
                    else -> 2
                }
            }
            .firstOrNull()
            ?.let { track -> fetchSubtitle(track.subtitleUrl, bvid) }
            ?: emptyList()

        val rawTitle = player?.bgmInfo?.musicTitle
        val extractedTitle = rawTitle?.let {
            // The lazy match takes the text inside the first 《》 pair, e.g. "xx《Song》yy" gives
            // "Song". Without marks the whole title is kept, and a blank result becomes null.
            val m = Regex("《(.+?)》").find(it)
            m?.groupValues?.get(1) ?: it
        }?.takeIf { it.isNotBlank() }
        return BiliContext(
            subtitleLines = subtitleLines,
            bgmTitle = extractedTitle,
            bgmSinger = player?.bgmInfo?.musicSinger?.takeIf { it.isNotBlank() },
        )
    }

    private fun fetchSubtitle(url: String, bvid: String): List<LyricLine> {
        // Protocol-relative URLs get an https scheme. Each entry's from value in seconds becomes
        // milliseconds, e.g. 1.5 becomes 1500. Blank lines are dropped, and any failure yields an
        // empty list.
        val fullUrl = if (url.startsWith("//")) "https:$url" else url
        return runCatching {
            val body = get(fullUrl, "https://www.bilibili.com/video/$bvid", BiliHttp.client)
            json.decodeFromString<SubtitleBody>(body).body
                .filter { it.content.isNotBlank() }
                .map { LyricLine((it.from * 1000).toLong(), it.content.trim()) }
        }.getOrDefault(emptyList())
    }

    // -----------------------------------------------------------------------
    // 歌名提取
    // -----------------------------------------------------------------------

    internal fun buildQueries(title: String, artist: String, bgmTitle: String?, bgmSinger: String?): List<String> {
        // 主歌名来源：BGM 信息 > 书名号 > 清洗后标题
        val titles = buildList {
            // Titles in priority order. The background-music title comes first. The greedy 《(.+)》
            // match spans from the first 《 to the last 》, so "A《B》C《D》" yields "B》C《D", which is
            // only added when cleanTitle changes it.
            bgmTitle?.let { add(it) }
            // 书名号全文清洗后的版本（与原文不同时才加入）
            Regex("《(.+)》").find(title)?.let { m ->
                val content = m.groupValues[1]
                val c = cleanTitle(content).trim()
                if (c.isNotBlank() && c != content.trim()) add(c)
            }
            // 提取书名号内的歌名（处理「XXCover《歌名》」这种格式）
            Regex("《([^《》]+)》").findAll(title).forEach { m ->
                val extracted = m.groupValues[1].trim()
                // Each innermost 《》 segment is added, e.g. "XXCover《Song》" adds "Song", skipping
                // titles already in the list.
                if (extracted !in this) add(extracted)
            }
            // 原始标题加完整清洗（去 【】() 等括号）
            add(title)
            val cleaned = cleanTitle(title)
            if (cleaned != title) add(cleaned)
        }.distinct()

        val artists = buildList {
            bgmSinger?.let { add(it) }
            // Artist variants are the singer, the full artist and its first comma-separated name.
            // An empty string is added last so each title is also tried on its own.
            add(artist)
            val first = artist.substringBefore(",").trim()
            if (first != artist) add(first)
            add("")
        }.distinct()

        val queries = ArrayList<String>(8)
        // Queries are built title-first, every artist variant for one title before the next title,
        // and capped at 8. Title T with artists ["A, B","A",""] gives "T A, B", "T A", "T".
        titleLoop@ for (title in titles) {
            for (artist in artists) {
                val query = if (artist.isBlank()) title else "$title $artist"
                if (query.isNotBlank() && query !in queries) {
                    queries.add(query)
                }
                if (queries.size >= 8) break@titleLoop
            }
        }
        return queries
    }

    /**
     * The first pattern removes every segment opened by 【 [ ( （ and closed by 】 ] ) ）, e.g.
     * "Song【MV】(Live)" becomes "Song". The second removes a trailing part that starts at a -, | or
     * — separator, e.g. "Song - Artist" becomes "Song".
     */
    private fun cleanTitle(text: String): String =
        text.replace(Regex("[【\\[(（][^】\\])）]*[】\\])）]"), "") // 去【】()（）
            .replace(Regex("\\s*[-|——]\\s*[^-|——]*$"), "")          // 去尾部标签（— YouTube等）
            .trim()

    // -----------------------------------------------------------------------
    // 网易云音乐（第三方客户端）
    // -----------------------------------------------------------------------

    @Serializable
    internal data class NeteaseSong(
        val id: Long = 0L,
        val duration: Long = 0L,
        val name: String = "",
        val artists: List<NeteaseArtist>? = null,
    )

    @Serializable internal data class NeteaseArtist(val name: String = "")

    /**
     * Default values let a response with missing fields decode to an empty song list instead of
     * failing.
     */
    @Serializable private data class NeteaseResult(val songs: List<NeteaseSong> = emptyList())
    @Serializable private data class NeteaseSearchResponse(val result: NeteaseResult? = null)

    @Serializable private data class NeteaseLrc(val lyric: String = "")
    @Serializable private data class NeteaseLyricResponse(val lrc: NeteaseLrc? = null, val tlyric: NeteaseLrc? = null)

    /**
     * Any failure, such as a non-2xx status, a network error or bad JSON, yields an empty list.
     * The default limit of 5 serves fetch, and the candidate listings ask for 8.
     */
    internal fun neteaseSearch(keyword: String, limit: Int = 5): List<NeteaseSong> {
        val url = "https://music.163.com/api/search/get/web?s=${URLEncoder.encode(keyword, "UTF-8")}&type=1&offset=0&limit=$limit"
        return runCatching {
            val body = get(url, "https://music.163.com/", thirdPartyClient)
            json.decodeFromString<NeteaseSearchResponse>(body).result?.songs ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Searches NetEase only, for a keyword the caller supplies, and keeps hits that have parsed
     * lines. Results are sorted by distance to durationSec, e.g. for 200 a 198-second song comes
     * before a 210-second one. With durationSec 0 every key is 0, and the stable sort keeps search
     * order.
     */
    suspend fun searchCandidates(keyword: String, durationSec: Long): List<LyricCandidate> = withContext(Dispatchers.IO) {
        neteaseSearch(keyword, limit = 8).mapNotNull { song ->
            val lyric = neteaseLyric(song.id) ?: return@mapNotNull null
            val lines = parseLrc(lyric.first)
            if (lines.isEmpty()) return@mapNotNull null
            LyricCandidate(
                remoteId = "netease:${song.id}",
                source = "网易云",
                displayTitle = listOfNotNull(song.name, song.artists?.joinToString("/") { it.name }).joinToString(" / "),
                durationDeltaSec = song.duration / 1000 - durationSec,
                lines = lines,
            )
        }.sortedBy { if (durationSec > 0) abs(it.durationDeltaSec) else 0L }
    }


    /**
     * Returns the original lyric paired with its translation, where a blank translation becomes
     * null. The result is null when the original is blank or the request or decoding fails.
     */
    internal fun neteaseLyric(songId: Long): Pair<String, String?>? = runCatching {
        val url = "https://music.163.com/api/song/lyric?id=$songId&lv=1&kv=1&tv=-1"
        val body = get(url, "https://music.163.com/", thirdPartyClient)
        val resp = json.decodeFromString<NeteaseLyricResponse>(body)
        val orig = resp.lrc?.lyric ?: ""
        val trans = resp.tlyric?.lyric?.takeUnless { it.isBlank() }
        if (orig.isBlank()) null else Pair(orig, trans)
    }.getOrNull()

    // -----------------------------------------------------------------------
    // LRCLIB
    // -----------------------------------------------------------------------

    @Serializable
    internal data class LrclibTrack(
        val trackName: String = "",
        val artistName: String = "",
        val duration: Double = 0.0,
        val syncedLyrics: String? = null,
    )

    /**
     * Takes the first track with non-blank synced lyrics whose duration is within 15 seconds of
     * durationSec, or any length when durationSec is 0 or less. toLong truncates LRCLIB's
     * fractional seconds, e.g. 214.9 becomes 214.
     */
    private fun lrclibSearch(keyword: String, durationSec: Long): List<LyricLine> {
        return lrclibTracks(keyword)
            .firstOrNull { t ->
                val synced = t.syncedLyrics
                synced != null && synced.isNotBlank() &&
                    (durationSec <= 0 || abs(t.duration.toLong() - durationSec) <= 15)
            }?.syncedLyrics?.let { parseLrc(it) } ?: emptyList()
    }

    /**
     * Builds its own request instead of using get: it sends its own User-Agent and no Referer, and
     * a non-2xx status returns an empty list instead of throwing. A missing body decodes as an
     * empty string, which fails and is turned into an empty list.
     */
    internal fun lrclibTracks(keyword: String): List<LrclibTrack> {
        val url = "https://lrclib.net/api/search?q=${URLEncoder.encode(keyword, "UTF-8")}"
        return runCatching {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "TalteBex/1.0 (bilibili music player)")
                .get().build()
            thirdPartyClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching emptyList<LrclibTrack>()
                json.decodeFromString<List<LrclibTrack>>(resp.body?.string().orEmpty())
            }
        }.getOrDefault(emptyList())
    }

    private companion object {
        /**
         * One shared client for the NetEase and LRCLIB requests, with 10-second connect and read
         * timeouts.
         */
        val thirdPartyClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .apiOverride()
            .build()
    }

    // 通用 GET
    private fun get(url: String, referer: String, client: okhttp3.OkHttpClient): String {
        // Sends a browser User-Agent and the given Referer. A non-2xx status or a null body throws
        // IOException, and use closes the response on every path.
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .header("Referer", referer)
            .get().build()
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} $url")
            resp.body?.string() ?: throw IOException("空响应")
        }
    }
}
