/*
 * Decodes the reply of a favourites write; data stays raw JSON because each endpoint puts
 * something different there.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class FavWriteResponse(
    val code: Int = 0,
    val message: String = "",
    val data: JsonElement? = null,
)
