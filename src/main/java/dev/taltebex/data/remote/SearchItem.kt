/*
 * One video search hit. The title may hold highlight tags, and the duration arrives as text
 * such as "3:25".
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchItem(
    val bvid: String = "",
    val aid: Long = 0,
    val title: String = "",
    val author: String = "",
    val pic: String = "",
    val duration: String = "",
)
