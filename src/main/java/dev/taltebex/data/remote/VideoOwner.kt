/*
 * Serializable video owner; absent JSON fields decode to zero or empty defaults.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VideoOwner(
    val mid: Long = 0,
    val name: String = "",
)
