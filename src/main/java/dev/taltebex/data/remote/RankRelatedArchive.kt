/*
 * Models a rank item's related archive, decoded with kotlinx.serialization.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

/**
 * A missing duration key decodes as 0.
 */
@Serializable
data class RankRelatedArchive(
    val duration: Long = 0L,
)
