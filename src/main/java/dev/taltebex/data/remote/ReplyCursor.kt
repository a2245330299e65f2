/*
 * Decodes a cursor whose missing next stays null, and reads JSON is_end into isEnd, default false.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplyCursor(
    val next: Long? = null,
    @SerialName("is_end") val isEnd: Boolean = false
)
