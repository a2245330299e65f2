/*
 * Wraps an optional info record, and a payload lacking it decodes to null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FavSeasonInfoData(
    val info: FavSeasonInfo? = null,
)
