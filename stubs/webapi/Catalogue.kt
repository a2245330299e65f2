/*
 * Stand-in for the video site's web API, its sign-in service and the two lyric hosts: the catalogue
 * they answer from (catalogue.json beside this file), decoded afresh on every reset. Folders, likes
 * and followed seasons are mutable; the write endpoints change them in place.
 */
package webapi

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Serializable records that kotlinx.serialization decodes from the catalogue JSON, ignoring
 * unknown keys, which Catalogue.load reads from the webapi.catalogue path or the default file.
 * Lookups return the first match or null; aid and folder ids are compared as strings, so a null or
 * non-numeric id finds nothing.
 */
@Serializable class Owner(val mid: Long, val name: String)
@Serializable class Part(val cid: Long, val part: String, val duration: Long)
@Serializable class Line(val from: Double, val to: Double, val content: String)
@Serializable class Reply(val rpid: Long, val uname: String, val message: String, var like: Int, var liked: Boolean = false)

@Serializable
class Video(
    val bvid: String, val aid: Long, val cid: Long, val title: String, val owner: Owner, val duration: Long,
    val cover: String, val rank: Int = 0, val tags: List<String>, val play: Long, val like: Long,
    val song: String? = null, val singer: String? = null, val short: String? = null,
    val pages: List<Part> = emptyList(), val subtitle: List<Line> = emptyList(), val replies: List<Reply> = emptyList(),
) {
    /** 单 P 视频的分 P 由顶层 cid/标题/时长给出。 */
    val parts get() = pages.ifEmpty { listOf(Part(cid, title, duration)) }
    val text get() = "$title ${owner.name} ${song.orEmpty()} ${tags.joinToString(" ")}"
}

@Serializable class Season(val id: Long, val mid: Long, val title: String, val intro: String, val cover: String, val archives: List<String>)

@Serializable
class Folder(
    val id: Long, val mid: Long, var title: String, var intro: String = "", val private: Boolean = false,
    val medias: MutableList<String>,
)

@Serializable
class Account(
    val mid: Long, val uname: String, val face: String, val level: Int, val coin: Double, val vip: String? = null,
    val sessdata: String, val biliJct: String, val refreshToken: String, val sessionIssuedAt: Long,
    val followedSeasons: MutableList<Long>, val subscribedFolders: List<Long>,
)

@Serializable class Watched(val bvid: String, val progress: Long)
@Serializable class NeteaseSong(val id: Long, val name: String, val artist: String, val duration: Long, val lrc: String, val tlyric: String = "")
@Serializable class LrclibTrack(val id: Long, val trackName: String, val artistName: String, val duration: Double, val syncedLyrics: String)

@Serializable
class Catalogue(
    val account: Account, val videos: List<Video>, val seasons: List<Season>, val folders: MutableList<Folder>,
    val history: List<Watched>, val netease: List<NeteaseSong>, val lrclib: List<LrclibTrack>,
) {
    fun video(bvid: String?) = videos.firstOrNull { it.bvid == bvid }
    fun byAid(aid: String?) = videos.firstOrNull { it.aid.toString() == aid }
    fun folder(id: String?) = folders.firstOrNull { it.id.toString() == id }

    companion object {
        /** 系统属性 webapi.catalogue 可换一份目录文件。 */
        fun load() = Json { ignoreUnknownKeys = true }.decodeFromString(
            serializer(), File(System.getProperty("webapi.catalogue") ?: "stubs/webapi/catalogue.json").readText(),
        )
    }
}
