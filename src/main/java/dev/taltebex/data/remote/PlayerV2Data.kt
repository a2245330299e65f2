/*
 * Holds the optional subtitle and background-music parts of a player payload; the music part is
 * read from the JSON key bgm_info, and either part is null when absent.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerV2Data(
    val subtitle: PlayerSubtitle? = null,
    @SerialName("bgm_info") val bgmInfo: PlayerBgm? = null,
)
