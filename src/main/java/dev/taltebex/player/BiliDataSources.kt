package dev.taltebex.player

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import dev.taltebex.data.BiliSongRepository
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * TalteBex 的 bili:// DataSource
 *
 * bili:// URL 使用 bvid 作为 host：bili://BVxxxxxx
 * 每次 resolveDataSpec 被调用时，按 bvid 拉取候选链接，并返回真实 CDN 地址 DataSpec
 *
 * 错峰重试（逐层递进）：Media3 重试时同一首歌再次调用 resolveDataSpec
 *   - 若距离上次请求超过 RETRY_WINDOW_MS：从第 0 个 URL 开始
 *   - 若在窗口内仍被调用：逐 URL 递进（0, 1, 2, 3...），直到最后一个
 *   - 超出窗口后重置 attempt index，下次重新从第 0 个开始
 */
object BiliDataSources {

    /**
     * The gap is measured from the previous resolve of the same key, not the first one, so calls
     * arriving less than 1.5 seconds apart keep advancing the index.
     */
    private const val RETRY_WINDOW_MS = 1500L

    /** 上次解析时间，key = "lane:bvid" */
    private val lastResolveAt = ConcurrentHashMap<String, Long>()

    /** 当前使用的 CDN URL 索引，key = "lane:bvid"（0 = 第一个，递增 = 错峰重试） */
    private val attempts = ConcurrentHashMap<String, Int>()

    /**
     * uri host 变化（切歌）时清空旧的 bvid 缓存，避免无限累积
     */
    @Volatile
    private var currentBvid: String? = null

    /**
     * 音频播放使用的 scheme。
     */
    const val SCHEME = "bili"

    /**
     * MV（视频+音频）播放时使用的 scheme。检测到 bili-mv:// 时，
     * 把同一首歌拆成两个 MediaSource：音频走 bili:// → audio URL，视频走 bili-mv:// → video URL，
     * 由 MergingMediaSource 合并。
     */
    const val MV_SCHEME = "bili-mv"

    fun create(context: Context): ResolvingDataSource.Factory {
        val httpFactory = BiliHttpDataSourceFactory.create()
        val upstream = DefaultDataSource.Factory(context, httpFactory)
        return ResolvingDataSource.Factory(upstream, object : ResolvingDataSource.Resolver {
            override fun resolveDataSpec(dataSpec: DataSpec): DataSpec {
                val uri = dataSpec.uri
                return when {
                    SCHEME.equals(uri.scheme, ignoreCase = true) ->
                        resolveTo(uri, dataSpec, lane = "audio") { BiliSongRepository.audioUrlsBlocking(it) }
                    // The video lane needs the cid before video URLs can be fetched, so two
                    // blocking lookups run inside this one resolver call.
                    MV_SCHEME.equals(uri.scheme, ignoreCase = true) -> resolveTo(uri, dataSpec, lane = "video") { bvid ->
                        val cid = BiliSongRepository.viewCidBlocking(bvid)
                        BiliSongRepository.videoUrlsBlocking(bvid, cid)
                    }
                    else -> dataSpec
                }
            }
        })
    }

    /**
     * 通用错峰解析：以 lane 为缓存 key 维度（避免 audio 与 video 共享 cache），按
     *   逐层递进/重置逻辑挑选 URL，返回重写了 uri 的新 DataSpec。
     */
    @Throws(IOException::class)
    internal fun resolveTo(
        uri: Uri,
        dataSpec: DataSpec,
        lane: String,
        fetch: (bvid: String) -> List<String>,
    ): DataSpec {
        val bvid = uri.host ?: throw IOException("bili:// 缺少 bvid")
        val cacheKey = "$lane:$bvid"

        // A new bvid wipes both maps for every lane, so only the current song's state is kept; the
        // audio and video lanes of one MV share the bvid and so keep their state together.
        if (bvid != currentBvid) {
            if (currentBvid != null) {
                attempts.clear()
                lastResolveAt.clear()
            }
            currentBvid = bvid
        }

        val now = SystemClock.elapsedRealtime()
        val last = lastResolveAt[cacheKey]
        // Example: resolves at 0, 800 and 1200 ms give indices 0, 1 and 2; the next one at 3000 ms
        // is 1800 ms after the last, so it resets to 0.
        val inRetryWindow = last != null && (now - last) < RETRY_WINDOW_MS
        lastResolveAt[cacheKey] = now
        if (inRetryWindow) {
            attempts[cacheKey] = (attempts[cacheKey] ?: 0) + 1
        } else {
            attempts[cacheKey] = 0
        }

        // Candidates are fetched again on every resolve; with two URLs, any index of 2 or more is
        // clamped to 1, so later retries keep using the last URL.
        val urls = fetch(bvid)
        val idx = (attempts[cacheKey] ?: 0).coerceAtMost(urls.lastIndex)
        val target = Uri.parse(urls[idx])
        return dataSpec.buildUpon().setUri(target).build()
    }
}
