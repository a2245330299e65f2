/*
 * Serializable wrapper for a list of HistoryItem entries, decoding to an empty list when missing.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HistoryData(
    val list: List<HistoryItem> = emptyList(),
)
