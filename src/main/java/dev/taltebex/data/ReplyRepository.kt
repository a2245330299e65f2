/*
 * Fetches a video's hot comments over HTTP and likes or unlikes a single comment, running the
 * blocking calls on the IO dispatcher. hotReplies and likeReply throw IOException on failure,
 * while hotRepliesFor first resolves a missing aid and turns any failure into an empty list.
 */
package dev.taltebex.data

import dev.taltebex.data.remote.ReplyResponse
import dev.taltebex.domain.Song
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.Request

object ReplyRepository {

    /**
     * Unknown JSON fields are ignored, so extra server fields don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    data class HotReply(
        val uname: String,
        val message: String,
        val likeCount: Int,
        val rpid: Long = 0,
        val action: Int = 0,
    )

    suspend fun hotReplies(aid: Long): List<HotReply> = withContext(Dispatchers.IO) {
        /**
         * A non-positive aid is rejected before any request, for example the 0 that hotRepliesFor
         * passes after a failed lookup.
         */
        if (aid <= 0) throw IOException("无 aid")
        val url = "https://api.bilibili.com/x/v2/reply/main?type=1&oid=$aid&mode=3&next=0"
        val req = Request.Builder().url(url).header("Referer", "https://www.bilibili.com").get().build()
        BiliHttp.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body?.string() ?: throw IOException("空响应体")
            val r = json.decodeFromString<ReplyResponse>(body)
            if (r.code != 0) throw IOException("reply code=${r.code}")
            (r.data?.replies ?: emptyList()).map {
                HotReply(
                    uname = it.member.uname,
                    message = it.content.message,
                    likeCount = it.like,
                    rpid = it.rpid,
                    action = it.action,
                )
            }
        }
    }

    suspend fun hotRepliesFor(
        song: Song,
        fetchAid: suspend (String) -> Long,
    ): List<HotReply> = runCatching {
        // A positive song.aid is used directly; otherwise fetchAid gets the bvid, and if it
        // throws, aid becomes 0, hotReplies rejects it, and the outer getOrElse returns an empty
        // list.
        val aid = if (song.aid > 0) song.aid else runCatching { fetchAid(song.bvid) }.getOrDefault(0L)
        hotReplies(aid)
    }.getOrElse { emptyList() }

    /** 给视频下的某条评论点赞/取消。 */
    suspend fun likeReply(oid: Long, rpid: Long, like: Boolean, csrf: String) =
        withContext(Dispatchers.IO) {
            val body = FormBody.Builder()
                .add("oid", oid.toString())
                .add("type", "1")
                .add("rpid", rpid.toString())
                .add("action", if (like) "1" else "0")
                .add("csrf", csrf)
                .build()
            val req = Request.Builder()
                .url("https://api.bilibili.com/x/v2/reply/action")
                .header("Referer", "https://www.bilibili.com")
                .post(body).build()
            BiliHttp.client.newCall(req).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                // Only the code field is read, by regex; if it is missing or unparsable it becomes
                // -1, so an empty body fails the check below.
                val code = Regex("\"code\":(-?\\d+)").find(txt)?.groupValues?.get(1)?.toIntOrNull() ?: -1
                if (!resp.isSuccessful || code != 0) throw IOException("点赞失败 code=$code")
            }
        }
}
