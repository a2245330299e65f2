/*
 * Serializable holder of one uname string, which is empty when the input omits it.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReplyMember(
    val uname: String = ""
)
