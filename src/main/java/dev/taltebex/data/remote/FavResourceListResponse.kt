/*
 * Decodes a response envelope, an integer code plus optional data, defaulting whichever is absent.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FavResourceListResponse(
    val code: Int = 0,
    val data: FavResourceListData? = null,
)
