/*
 * The background-music part of the player payload; either field is null when absent.
 */
package dev.taltebex.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerBgm(
    @SerialName("music_title") val musicTitle: String? = null,
    @SerialName("music_singer") val musicSinger: String? = null,
)
