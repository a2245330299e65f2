/*
 * Holds decoded VideoItem entries; a missing item field decodes to an empty list, never null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RcmdData(
    val item: List<VideoItem> = emptyList()
)
