/*
 * Serializable pair of bvid and cid; both have defaults, so missing keys still decode.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HistoryInner(
    val bvid: String = "",
    val cid: Long = 0L,
)
