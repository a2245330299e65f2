/*
 * Decodes an object carrying one message string, left empty when its key is missing.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReplyContent(
    val message: String = ""
)
