/*
 * Decodes the season-info reply; missing data stays null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FavSeasonInfoResponse(
    val code: Int = 0,
    val data: FavSeasonInfoData? = null,
)
