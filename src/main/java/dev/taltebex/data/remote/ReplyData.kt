/*
 * Deserialized reply page: optional reply list and cursor, both null when missing.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReplyData(
    val replies: List<ReplyItem>? = null,
    val cursor: ReplyCursor? = null,
)
