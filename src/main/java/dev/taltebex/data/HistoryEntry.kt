package dev.taltebex.data

import kotlinx.serialization.Serializable

/**
 * 播放历史项(纯展示所需字段)。
 */
@Serializable
internal data class HistoryEntry(
    val bvid: String,
    val title: String,
    val artist: String,
    val coverUrl: String? = null,
    val durationSec: Long = 0,
)
