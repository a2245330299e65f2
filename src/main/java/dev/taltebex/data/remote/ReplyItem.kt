/*
 * One deserialized reply; numbers default to zero, while member and content are required.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReplyItem(
    val rpid: Long = 0L,
    val like: Int = 0,
    val action: Int = 0,
    val member: ReplyMember,
    val content: ReplyContent,
)
