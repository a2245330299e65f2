/*
 * Holds one favorites folder decoded with kotlinx.serialization; every property has a default, so
 * absent JSON keys decode instead of failing.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * mediaCount and favState are read from snake_case keys, and only cover and upper may be null.
 */
@Serializable
data class FavFolder(
    val id: Long = 0,
    val fid: Long = 0,
    val mid: Long = 0,
    val attr: Int = 0,
    val type: Int = 0,
    val title: String = "",
    val cover: String? = null,
    val intro: String = "",
    @SerialName("media_count") val mediaCount: Int = 0,
    @SerialName("fav_state") val favState: Int = 0,
    val upper: FavUpper? = null,
)
