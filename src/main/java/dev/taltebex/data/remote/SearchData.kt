/*
 * Serializable holder of a SearchItem list with numResults and numPages, which decode as empty or
 * zero when absent.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchData(
    val result: List<SearchItem> = emptyList(),
    val numResults: Int = 0,
    val numPages: Int = 0
)
