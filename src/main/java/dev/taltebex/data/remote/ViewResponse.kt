/*
 * Decodes the video view reply: ids, title, cover, duration, owner and pages; absent keys decode
 * to defaults.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ViewResponse(
    val code: Int = 0,
    val message: String = "",
    val data: ViewData? = null,
)

@Serializable
data class ViewData(
    val bvid: String = "",
    val aid: Long = 0,
    val cid: Long = 0,
    val title: String = "",
    val pic: String = "",
    val duration: Long = 0,
    val owner: VideoOwner? = null,
    val pages: List<ViewPage> = emptyList(),
)

@Serializable
data class ViewPage(
    val cid: Long = 0,
    val page: Int = 1,
    val part: String = "",
    val duration: Long = 0,
)
