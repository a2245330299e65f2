package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

// ──────────────────── 视频列表 ────────────────────

@Serializable
data class VideoListResponse(
    val code: Int = 0,
    val message: String = "",
    val data: VideoListData? = null,
)
