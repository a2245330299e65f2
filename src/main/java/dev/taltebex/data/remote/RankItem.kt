package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 榜单的单条数据
 */
@Serializable
data class RankItem(
    val bvid: String = "",
    val cid: String = "",
    val aid: String = "",
    /** 歌曲名 */
    @SerialName("music_title") val musicTitle: String = "",
    /** 作者 */
    val author: String = "",
    /** 封面图url */
    val cover: String = "",
    val related_archive: RankRelatedArchive? = null,
)
