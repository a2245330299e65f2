/*
 * Decodes a reply with a code, a message and an optional PlayUrlData payload.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlayUrlResponse(
    val code: Int = 0,
    val message: String = "",
    val data: PlayUrlData? = null
)
