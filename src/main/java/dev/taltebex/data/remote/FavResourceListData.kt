/*
 * Bundles decoded FavMedia items, a has_more flag and FavResourceInfo; absent keys take defaults.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FavResourceListData(
    val medias: List<FavMedia>? = null,
    val has_more: Boolean = false,
    val info: FavResourceInfo? = null
)
