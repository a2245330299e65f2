/*
 * Decodes metadata from JSON; absent keys fall back to defaults, and media_count fills mediaCount.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavResourceInfo(
    val id: Long = 0,
    val title: String = "",
    val intro: String = "",
    @SerialName("media_count") val mediaCount: Int = 0,
    val cover: String? = null
)
