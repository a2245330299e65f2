/*
 * Models one history entry decoded from JSON, and the defaults let entries with missing keys still
 * decode.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key author_name maps to authorName.
 */
@Serializable
data class HistoryItem(
    val title: String = "",
    val cover: String = "",
    val history: HistoryInner? = null,
    val progress: Long = 0,
    val duration: Long = 0,
    @SerialName("author_name") val authorName: String = "",
)
