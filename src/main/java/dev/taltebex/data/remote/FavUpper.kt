/*
 * The owner of a favourites folder, media or season; absent keys decode to zero or empty.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FavUpper(
    val mid: Long = 0,
    val name: String = "",
)
