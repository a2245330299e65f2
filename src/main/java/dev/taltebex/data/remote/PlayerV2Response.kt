/*
 * Wraps a player payload together with a numeric code; a missing code decodes as 0 and missing
 * data decodes as null.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlayerV2Response(
    val code: Int = 0,
    val data: PlayerV2Data? = null,
)
