package dev.taltebex.data

import kotlinx.serialization.Serializable

/** 一首已下载歌曲。 */
@Serializable
data class DownloadedTrack(
    val bvid: String,
    val title: String,
    val artist: String,
    val coverUrl: String?,
    val fileName: String,
    val durationSec: Long = 0,
    val sizeBytes: Long = 0,
    val downloadedAt: Long = 0,
)
