/*
 * Decodes a list of favourites folders; has_more maps to hasMore, and absent keys take defaults.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavFolderListResponse(
    val code: Int = 0,
    val message: String = "",
    val data: FavFolderListData? = null,
)

@Serializable
data class FavFolderListData(
    val list: List<FavFolder> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false,
)
