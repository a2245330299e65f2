/*
 * Decodes a reply of code, message and a VideoItem list; missing keys take defaults.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RelatedResponse(
    val code: Int = 0,
    val message: String = "",
    val data: List<VideoItem> = emptyList()
)
