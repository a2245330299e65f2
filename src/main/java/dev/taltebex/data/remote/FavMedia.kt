/*
 * Describes one favourited media entry, decoded from JSON with kotlinx.serialization.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes; cnt_info stays null when
 * absent.
 */
@Serializable
data class FavMedia(
    val id: Long = 0L,
    val bvid: String = "",
    val title: String = "",
    val cover: String = "",
    val duration: Long = 0L,
    val upper: FavUpper = FavUpper(),
    val cnt_info: FavCntInfo? = null,
)
