/*
 * Serializable holder for a play count, where a missing play key decodes as 0.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FavCntInfo(
    val play: Long = 0
)
