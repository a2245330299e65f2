/*
 * Serializable wrapper pairing an Int code with optional ReplyData; absent fields decode as -1 and
 * null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReplyResponse(
    val code: Int = -1,
    val data: ReplyData? = null
)
