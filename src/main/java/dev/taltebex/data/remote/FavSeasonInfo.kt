/*
 * Decoded season record whose missing fields fall back to zero, empty text or null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FavSeasonInfo(
    val id: Long = 0,
    val title: String = "",
    val upper: FavUpper? = null,
)
