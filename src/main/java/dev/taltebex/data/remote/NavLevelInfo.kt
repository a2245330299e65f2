/*
 * Decodes the nested level_info object; a missing current_level key decodes as zero.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NavLevelInfo(
    @SerialName("current_level") val currentLevel: Int = 0,
)
