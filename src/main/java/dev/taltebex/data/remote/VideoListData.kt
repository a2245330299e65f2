/*
 * A page of feed videos; the JSON key no_more maps to noMore, and absent keys decode to defaults.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VideoListData(
    val list: List<VideoItem> = emptyList(),
    @SerialName("no_more") val noMore: Boolean = true,
)
