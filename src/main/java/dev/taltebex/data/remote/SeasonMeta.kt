/*
 * Holds season metadata decoded from JSON with kotlinx.serialization.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as zero or empty; the JSON key season_id maps
 * to seasonId.
 */
@Serializable
data class SeasonMeta(
    @SerialName("season_id") val seasonId: Long = 0L,
    val mid: Long = 0L,
    val name: String = "",
    val title: String = "",
    val total: Int = 0,
    val cover: String = "",
    val intro: String = "",
)
