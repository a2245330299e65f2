/*
 * One video in a feed (recommend, popular, ranking, related); absent keys decode to defaults.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VideoItem(
    val bvid: String = "",
    val aid: Long = 0,
    val title: String = "",
    val pic: String = "",
    val duration: Long = 0,
    val owner: VideoOwner? = null,
)
