/*
 * Decodes the video search reply; a missing data object stays null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val code: Int = 0,
    val message: String = "",
    val data: SearchData? = null,
)
