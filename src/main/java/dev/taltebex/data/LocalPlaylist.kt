package dev.taltebex.data

import kotlinx.serialization.Serializable

/**
 * 本地歌单。
 *
 * 数据结构(简单可序列化):
 * - id: 歌单标识
 * - name: 用户给定名字
 * - createdAt: 创建时间
 * - tracks: 歌单里的音频列表
 */
@Serializable
data class LocalPlaylist(
    val id: Long,
    val name: String,
    val createdAt: Long,
    val tracks: List<LocalTrack> = emptyList(),
) {
    val bvids: List<String> get() = tracks.map { it.bvid }
    val trackCount: Int get() = tracks.size
}
