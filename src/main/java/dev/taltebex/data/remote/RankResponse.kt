/*
 * Decodes a serialized reply into a status code and a RankData body; an absent code becomes 0 and
 * absent data stays null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RankResponse(
    val code: Int = 0,
    val data: RankData? = null
)
